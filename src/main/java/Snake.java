/*
 * Moves and draws the single snake, whose state lives in static fields that Board reads.
 * Board.newGame calls reset, and then update runs once per logic step. Every speed steps the head
 * advances one cell. In a player game it is steered by the key mask, and Board.cellState decides
 * whether the move crashes. In demo mode it turns at random away from walls while growing toward
 * growTo. advanceBody shifts each segment into the next slot, and draw picks a tile for every
 * segment from one sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Snake {

	// Direction bits; a body segment's tile is chosen from the OR of its own and the previous segment's direction
	private static final int DIR_UP = 1;
	private static final int DIR_DOWN = 2;
	private static final int DIR_LEFT = 4;
	private static final int DIR_RIGHT = 8;

	private static Board board;

	/**
	 * One slot for each grid cell, for example 10 x 12 = 120. The slots are preallocated, and
	 * unused ones hold -1.
	 */
	private static int maxLength = Board.cols * Board.rows;
	public static SnakeSegment[] segments;

	private static boolean autoMove;
	public static boolean crashed;
	private static int direction;
	/**
	 * Holds the latest turn request between moves, because Board clears the key mask every step. A
	 * value of 0 means no request.
	 */
	private static int nextDirection;
	public static int length;
	private static int growTo;
	private static int speed;
	private static int ticks;

	private static Image bodyImage;

	public Snake() {
		board = Board.instance;
		segments = new SnakeSegment[maxLength];
		for(int i = 0; i < maxLength; ++i) {
			segments[i] = new SnakeSegment(this, -1, -1, -1, -1, -1);
		}
		try {
			bodyImage = Image.createImage("/tile_snake.png");
		} catch(Exception e) {

		}
	}
	
	public final void update() {
		if(autoMove) {
			--ticks;
			if(ticks <= 0) {
				boolean stochastic = false;
				// On average one move in five turns even when the way ahead is open.
				if(SnakeCanvas.randomInt(0, 5) == 0) stochastic = true;
				int x = segments[0].x;
				int y = segments[0].y;
				switch(direction) {
					case DIR_UP:
						--y;
					break;
					case DIR_DOWN:
						++y;
					break;
					case DIR_LEFT:
						--x;
					break;
					case DIR_RIGHT:
						++x;
					break;
				}
				boolean blocked = false;
				if(Board.cellState(x, y) == Board.WALL) blocked = true;
				// Only WALL is avoided, so the demo snake can pass over seeds and over its own
				// body.
				if(stochastic || blocked) {
					do {
						int newDir = SnakeCanvas.randomInt(0, 2);
						if(newDir == 0) {
							// Turns left as seen on screen, where y grows downward: up becomes
							// left, and right becomes up. The other branch turns clockwise.
							switch(direction) {
								case DIR_UP:
									nextDirection = DIR_LEFT;
								break;
								case DIR_DOWN:
									nextDirection = DIR_RIGHT;
								break;
								case DIR_LEFT:
									nextDirection = DIR_DOWN;
								break;
								case DIR_RIGHT:
									nextDirection = DIR_UP;
								break;
							}
						} else {
							switch(direction) {
								case DIR_UP:
									nextDirection = DIR_RIGHT;
								break;
								case DIR_DOWN:
									nextDirection = DIR_LEFT;
								break;
								case DIR_LEFT:
									nextDirection = DIR_UP;
								break;
								case DIR_RIGHT:
									nextDirection = DIR_DOWN;
								break;
							}
						}
						x = segments[0].x;
						y = segments[0].y;
						switch(nextDirection) {
							case DIR_UP:
								--y;
							break;
							case DIR_DOWN:
								++y;
							break;
							case DIR_LEFT:
								--x;
							break;
							case DIR_RIGHT:
								++x;
							break;
						}
					} while(Board.cellState(x, y) == Board.WALL);
					direction = nextDirection;
				}
				// Marking the tail makes advanceBody add a segment, so the demo grows by one cell
				// per move until it reaches growTo.
				if(length < growTo) segments[length - 1].swallowed = 1;
				advanceBody();
				ticks = speed;
			}
		} else {
			if(!crashed) {
				// The keys are checked in order, so when several are held the later one wins.
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEY_2) || SnakeCanvas.isKeyHeld(SnakeCanvas.GAME_UP))
					nextDirection = DIR_UP;
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEY_8) || SnakeCanvas.isKeyHeld(SnakeCanvas.GAME_DOWN))
					nextDirection = DIR_DOWN;
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEY_4) || SnakeCanvas.isKeyHeld(SnakeCanvas.GAME_LEFT))
					nextDirection = DIR_LEFT;
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEY_6) || SnakeCanvas.isKeyHeld(SnakeCanvas.GAME_RIGHT))
					nextDirection = DIR_RIGHT;
				
				// Keys 1 and 9 turn relative to the current axis. Key 1 picks left or up, and key
				// 9 picks right or down.
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEY_1)) {
					if(direction == DIR_UP || direction == DIR_DOWN)
						nextDirection = DIR_LEFT;
					else
						nextDirection = DIR_UP;
				}
				if(SnakeCanvas.isKeyHeld(SnakeCanvas.KEY_9)) {
					if(direction == DIR_UP || direction == DIR_DOWN)
						nextDirection = DIR_RIGHT;
					else
						nextDirection = DIR_DOWN;
				}

				--ticks;
				if(ticks <= 0) {
					// A request on the current axis is dropped, which rules out reversing into the
					// neck. The request is used up either way.
					if(nextDirection != 0) {
						if(direction == DIR_UP || direction == DIR_DOWN) {
							if(nextDirection != DIR_UP && nextDirection != DIR_DOWN)
								direction = nextDirection;
						}

						if(direction == DIR_LEFT || direction == DIR_RIGHT) {
							if(nextDirection != DIR_LEFT && nextDirection != DIR_RIGHT)
								direction = nextDirection;
						}
						nextDirection = 0;
					}

					int x = segments[0].x;
					int y = segments[0].y;
					switch(direction) {
						case DIR_UP:
							--y;
						break;
						case DIR_DOWN:
							++y;
						break;
						case DIR_LEFT:
							--x;
						break;
						case DIR_RIGHT:
							++x;
						break;
					}
					int collision;
					// The tail's current cell counts as SNAKE, so moving into it crashes even
					// though the tail would leave that cell on this move.
					if((collision = Board.cellState(x, y)) == Board.BLANK) {
						advanceBody();
						// advanceBody leaves the head's old swallowed value in place, so it is set
						// here.
						segments[0].swallowed = 0;
						ticks = speed;
					} else if(collision == Board.FOOD) {
						advanceBody();
						// The flag then moves one segment per step toward the tail, where
						// advanceBody turns it into growth.
						segments[0].swallowed = 1;
						board.placeFood();
						ticks = speed;
					} else {
						// The head stays in place. With crashed set, later calls do nothing until
						// reset.
						crashed = true;
					}
				}
			}
		}
	}
	
	public final void draw(Graphics g) {
		// The tail is drawn first so the head ends up on top. form indexes a tile sheet four tiles
		// wide. The head uses 0 to 3 by its direction, and the tail uses 4 to 7 by the direction
		// of the segment ahead of it. Straight pieces use 8 to 11, or 12 and 14 when swallowed,
		// and corners use 16 to 23.
		for(int i = length - 1; i >= 0; --i) {
			int form = 0;
			if(i == 0) {
				switch(segments[i].direction) {
					case DIR_UP:
						form = 0;
					break;
					case DIR_DOWN:
						form = 1;
					break;
					case DIR_LEFT:
						form = 2;
					break;
					case DIR_RIGHT:
						form = 3;
					break;
				}
			} else if(i == length - 1) {
				switch(segments[i - 1].direction) {
					case DIR_UP:
						form = 4;
					break;
					case DIR_DOWN:
						form = 5;
					break;
					case DIR_LEFT:
						form = 6;
					break;
					case DIR_RIGHT:
						form = 7;
					break;
				}
			} else {
				// OR of two direction bits: a single bit is the same direction twice, a straight
				// piece; two bits are a corner. Straight tiles alternate by phase.
				switch(segments[i].direction | segments[i - 1].direction) {
					case DIR_UP:
					case DIR_DOWN:
						if(segments[i].swallowed == 1) {
							form = 14;
						} else {
							form = 10 + segments[i].phase;
						}
					break;
					case DIR_LEFT:
					case DIR_RIGHT:
						if(segments[i].swallowed == 1) {
							form = 12;
						} else {
							form = 8 + segments[i].phase;
						}
					break;
					case DIR_UP | DIR_LEFT:
					case DIR_DOWN | DIR_RIGHT:
						if(segments[i].direction == DIR_UP || segments[i].direction == DIR_RIGHT) {
							if(segments[i].swallowed == 1)
								form = 23;
							else
								form = 19;
						} else {
							if(segments[i].swallowed == 1)
								form = 22;
							else
								form = 18;
						}
					break;
					case DIR_DOWN | DIR_LEFT:
					case DIR_UP | DIR_RIGHT:
						if(segments[i].direction == DIR_UP || segments[i].direction == DIR_LEFT) {
							if(segments[i].swallowed == 1)
								form = 20;
							else
								form = 16;
						} else {
							if(segments[i].swallowed == 1)
								form = 21;
							else
								form = 17;
						}
					break;
				}
			}
			// For example, form 19 is column 3, row 4, the region at (48, 64).
			int x = form % 4;
			int y = form / 4;
			g.drawRegion(bodyImage, x * 16, y * 16,
				16, 16, Sprite.TRANS_NONE, Board.originX + segments[i].x * 16, Board.originY + segments[i].y * 16, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * ticks is the move interval, stored both as speed and as the first countdown. A demo starts
	 * at 3 cells and grows to initialLength. A player game starts at initialLength.
	 */
	public static void reset(int x, int y, int initialLength, int ticks, boolean demo) {
		autoMove = demo;
		crashed = false;
		direction = DIR_UP;
		nextDirection = 0;
		if(demo) {
			length = 3;
			growTo = initialLength;
		} else {
			length = initialLength;
			growTo = 0;
		}
		speed = ticks;
		Snake.ticks = ticks;
		for(int i = 0; i < maxLength; ++i) {
			if(i == 0) {
				segments[i].x = x;
				segments[i].y = y;
				segments[i].phase = SnakeCanvas.randomInt(0, 2);
				segments[i].swallowed = 0;
				segments[i].direction = DIR_UP;
			} else if(i < length) {
				// The body is laid out straight below the head, with every segment heading up and
				// the phases alternating.
				segments[i].x = x;
				segments[i].y = y + i;
				segments[i].phase = (segments[0].phase + i) % 2;
				segments[i].swallowed = 0;
				segments[i].direction = DIR_UP;
			} else {
				segments[i].x = -1;
				segments[i].y = -1;
				segments[i].phase = -1;
				segments[i].swallowed = -1;
				segments[i].direction = -1;
			}
		}
	}
	
	/**
	 * If the tail is marked, length grows first, so the shift also fills a new last slot with a
	 * copy of the old tail. For example, length 3 with a marked tail becomes 4, and slots 3, 2 and
	 * 1 take their values from 2, 1 and 0 before the head steps.
	 */
	private static void advanceBody() {
		if(segments[length - 1].swallowed == 1) {
			segments[length - 1].swallowed = 0;
			++length;
		}
		for(int i = length - 1; i > 0; --i) {
			segments[i].x = segments[i - 1].x;
			segments[i].y = segments[i - 1].y;
			segments[i].phase = segments[i - 1].phase;
			segments[i].swallowed = segments[i - 1].swallowed;
			segments[i].direction = segments[i - 1].direction;
		}
		// The head's phase flips on every move, and each segment inherits its predecessor's phase,
		// so straight tiles alternate along the body.
		segments[0].phase = (++segments[0].phase) % 2;
		segments[0].direction = direction;
		switch(segments[0].direction) {
			case DIR_UP:
				--segments[0].y;
			break;
			case DIR_DOWN:
				++segments[0].y;
			break;
			case DIR_LEFT:
				--segments[0].x;
			break;
			case DIR_RIGHT:
				++segments[0].x;
			break;
		}
	}

}
