/*
 * Three levels, with ordinals MIDDLE 0, LOW 1, HIGH 2.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

enum Level {
	
	MIDDLE,
	LOW,
	HIGH
	
}
