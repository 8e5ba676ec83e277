/*
 * Owns the playing field, which is a grid of tile indices plus the food cell and the shared Snake,
 * and handles game states 3 to 6 for SnakeCanvas. newGame fills the grid, renders it once into an
 * off-screen buffer and resets the snake. After that, update advances play, pause and game over
 * from the held-key mask, and draw paints the buffer, food, snake and soft-key labels each frame.
 * cellState is the collision query used by both Snake and placeFood.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Board {

	public static Board instance;
	private static SnakeCanvas canvas;
	
	/**
	 * Leaves a margin of one 16-pixel tile. On a 176x220 screen, cols is 176/16 - 1 = 10 and rows
	 * is 220/16 - 1 = 12.
	 */
	public static final int cols = (Screen.width / 16) - 1;
	public static final int rows = (Screen.height / 16) - 1;
	public static final int originX = (Screen.width - 16 * cols) / 2;
	public static final int originY = (Screen.height - 16 * rows) / 2;
	private static int centerX = cols / 2;
	private static int centerY = rows / 2;
	
	public static boolean demo;
	private static boolean over;
	private static boolean newBest;
	public static int bestLength;
	
	/**
	 * Each cell holds a column index into the field tile strip. Values 0 to 8 report BLANK from
	 * cellState, and only 9 reports SEED.
	 */
	private static int[][] grid;
	public static Snake snake;
	private static int foodX;
	private static int foodY;
	
	private static int animFrame;
	
	private static Image foodImage;
	private static Image fieldImage;
	private static Image buffer;
	
	public static final int BLANK = 0;
	public static final int WALL = 1;
	public static final int SEED = 2;
	public static final int FOOD = 3;
	public static final int SNAKE = 4;
		
	public Board() {
		instance = this;
		canvas = SnakeCanvas.instance;
		grid = new int[cols][rows];
		snake = new Snake();
		try {
			foodImage = Image.createImage("/tile_food.png");
			fieldImage = Image.createImage("/tile_field.png");
			buffer = Image.createImage(16 * cols, 16 * rows);
		} catch(Exception e) {

		}
	}
	
	/**
	 * State 3 starts a player game and enters 4, which is play. OK toggles between 4 and 5, which
	 * is paused, and a crash moves to 6. From 6, OK restarts through 3. BACK from any of these
	 * goes to state 1, where SnakeCanvas starts a new demo.
	 */
	public final void update() {
		switch(SnakeCanvas.state) {
			case 3:
				demo = false;
				newGame();
				SnakeCanvas.state = 4;
			break;
			case 4:
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEYS_OK))
					SnakeCanvas.state = 5;
				
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEYS_BACK))
					SnakeCanvas.state = 1;
				
				snake.update();
				
				if(Snake.crashed)
					SnakeCanvas.state = 6;
			break;
			case 5:
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEYS_OK))
					SnakeCanvas.state = 4;
				
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEYS_BACK))
					SnakeCanvas.state = 1;
			break;
			case 6:
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEYS_OK))
					SnakeCanvas.state = 3;
				
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEYS_BACK))
					SnakeCanvas.state = 1;
				
				// The over flag makes the best-length check and the save happen once per game
				// over. newGame clears it.
				if(!over) {
					if(bestLength < Snake.length) {
						newBest = true;
						bestLength = Snake.length;
					} else {
						newBest = false;
					}
					SnakeCanvas.saveBest();
					over = true;
				}
			break;
			default:
			break;
		}
		// Clearing the mask after each step makes a press act once, so holding OK does not flip
		// between play and pause every frame.
		SnakeCanvas.keys = 0;
	}
	
	public static void draw(Graphics g) {
		g.drawImage(buffer, originX, originY, Graphics.TOP | Graphics.LEFT);
		
		if(!demo) {
			// Alternates between 0 and 1 on each call, picking one of two 16-pixel frames from the
			// food strip.
			animFrame = (++animFrame) % 2;
			g.drawRegion(foodImage, animFrame * 16, 0,
				16, 16, Sprite.TRANS_NONE, originX + foodX * 16, originY + foodY * 16, Graphics.TOP | Graphics.LEFT);
		}
		snake.draw(g);
		
		switch(SnakeCanvas.state) {
			case 3:
			break;
			case 4:
				BitmapFont.instance.drawText(g, "PAUSE", 5, Screen.height - 3, true, Graphics.LEFT, true);
				BitmapFont.instance.drawText(g, "EXIT", Screen.width - 5, Screen.height - 3, true, Graphics.RIGHT, true);
			break;
			case 5:
				BitmapFont.instance.drawText(g, "RESUME", 5, Screen.height - 3, true, Graphics.LEFT, true);
				BitmapFont.instance.drawText(g, "EXIT", Screen.width - 5, Screen.height - 3, true, Graphics.RIGHT, true);
			break;
			case 6:
				BitmapFont.instance.drawText(g, "RESTART", 5, Screen.height - 3, true, Graphics.LEFT, true);
				BitmapFont.instance.drawText(g, "EXIT", Screen.width - 5, Screen.height - 3, true, Graphics.RIGHT, true);
				
				// On the first frame after a crash, update has not yet set over, so this
				// placeholder shows until the next step.
				String display = "OOOOO";
				if(over) {
					if(newBest)
						display = "LONGEST SNAKE";
					else
						display = "WHAT A WORM";
				}
				BitmapFont.instance.drawText(g, display, Screen.width / 2, Screen.height / 2, true, Graphics.HCENTER, true);
			break;
		}
	}
	
	public final void newGame() {
		over = false;
		newBest = false;
		
		for(int i = 0; i < cols; ++i) {
			for(int j = 0; j < rows; ++j) {
				// randomInt(0, 5) yields 0 to 4. Below, randomInt(5, 4) yields 5 to 8, and
				// randomInt(9, 1) always yields 9, the SEED value.
				grid[i][j] = SnakeCanvas.randomInt(0, 5);
			}
		}

		for(int i = 0; i < 5; ++i) {
			grid[SnakeCanvas.randomInt(0, cols)][SnakeCanvas.randomInt(0, rows)] = SnakeCanvas.randomInt(5, 4);
		}

		if(!demo) {
			for(int i = 0; i < 5; ++i) {
				grid[SnakeCanvas.randomInt(0, cols)][SnakeCanvas.randomInt(0, rows)] = SnakeCanvas.randomInt(9, 1);
			}

			// Resets six cells of the centre column, centerY - 3 to centerY + 2, to plain tiles.
			// This covers the three starting cells and the three cells ahead of the head.
			for(int i = centerY - 3; i < centerY + 3; ++i) {
				grid[centerX][i] = SnakeCanvas.randomInt(0, 5);
			}
		}

		// The field is drawn into buffer once per game, and draw only blits it, so a later change
		// to grid would not appear on screen.
		Graphics g = buffer.getGraphics();
		for(int i = 0; i < cols; ++i) {
			for(int j = 0; j < rows; ++j) {
				g.drawRegion(fieldImage, grid[i][j] * 16, 0,
					16, 16, Sprite.TRANS_NONE, i * 16, j * 16, Graphics.TOP | Graphics.LEFT);
			}
		}

		int length = 3;
		if(demo) length = bestLength;
		// speed is the number of moves between steps of the snake, counted in logic steps, so easy
		// (7) is slowest and hard (2) is fastest.
		int speed = 0;
		switch(SnakeCanvas.difficulty) {
			case 0:
				speed = 7;
			break;
			case 1:
				speed = 4;
			break;
			case 2:
				speed = 2;
			break;
		}
		if(demo) speed = 2;
		Snake.reset(centerX, centerY, length, speed, demo);
		// After the reset, so that the food is kept off the new snake rather than the old one.
		if(!demo) placeFood();
	}
	
	public final void placeFood() {
		boolean free;
		do {
			// Retries random cells until cellState reports BLANK, so the food never lands on a
			// seed, the snake or the previous food cell.
			int x = SnakeCanvas.randomInt(0, cols);
			int y = SnakeCanvas.randomInt(0, rows);
			if(cellState(x, y) == BLANK) {
				foodX = x;
				foodY = y;
				free = true;
			} else {
				 free = false;
			}
		} while(!free);
	}
	
	public static int cellState(int col, int row) {
		// Bounds are checked first, so off-grid coordinates report WALL instead of indexing
		// outside grid.
		if(col < 0 || col >= cols || row < 0 || row >= rows)
			return WALL;
		if(grid[col][row] >= 9 && grid[col][row] < 10)
			return SEED;
		if(col == foodX && row == foodY)
			return FOOD;
		// The head's cell counts too, so placeFood keeps a new game's food off the whole snake.
		for(int i = 0; i < Snake.length; ++i) {
			if(col == Snake.segments[i].x && row == Snake.segments[i].y)
				return SNAKE;
		}
		return BLANK;
	}
	
}
