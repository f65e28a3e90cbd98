/*
 * Car input record: a position plus kind, type, time and direction.
 */
package velnerel.game.Taxi;

import velnerel.lib.POS;

public class CarControl extends POS{

	static int CONTROL = 0;
	static int POSITION = 1;
	
	int control;	// CONTROL or POSITION
	int type;
	int time;
	int dir;
}
