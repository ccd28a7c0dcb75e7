/**
 * Each row holds one stage's byte data, with rows in stage order.
 */
public final class World5Stages {
	/**
	 * These are instance fields, not static, so every World5Stages holds its own copy of the tables.
	 * Both tables have four rows, and row i of each must describe the same stage.
	 */
	public byte tiles[][] = {{100,2,3,103,3,26,6,28,4,38,1,39,9,40,3,42,6,46,6,48,6,50,10,61,10,64,1,65,2,66,2,11},
			                     {18,4,27,1,28,2,29,9,30,3,40,10,51,10,55,2,11},
			                     {109,4,13,1,14,2,6,20,9,21,2,31,10,33,2,34,3,36,6,38,1,39,3,42,10,53,10,59,1,60,2,6,66,2,11},
			                     {18,4,21,4,23,1,24,2,5,29,9,30,2,2,32,9,40,10,43,10,45,1,46,2,3,49,3,50,7,51,2,52,8,54,10,65,10,66,2,11}};
	
	/**
	 * Each actor row has an even length, because the values are read in pairs.
	 */
	public byte actors[][] = {{15,2,37,2,53,9,58,3,59,4,60,5,61,6,62,8,63,4,64,2,65,1},
								  {18,7,44,1,45,2,46,2,47,2,48,5,49,6,50,8,51,3,52,4,53,9,54,2},
							      {7,5,25,2,27,2,28,2,48,3,49,7,50,1,56,3,58,4,59,2,60,2,61,2,62,2,63,2,64,2,65,9},
							      {12,2,13,2,14,2,15,2,16,2,17,2,34,5,35,2,36,2,37,2,38,2,58,2,59,3,60,5,61,3,62,4,63,4,64,9,65,1}};
	
}
