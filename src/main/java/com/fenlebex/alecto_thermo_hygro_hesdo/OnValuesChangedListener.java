/*
 * Single-method callback that receives top and bottom Y values and a step.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

public interface OnValuesChangedListener {

    void onValuesChanged(float topY, float bottomY, float step);
}
