/*
 * Runs one full-screen transition at a time, chosen by a mode number. start(mode) resets the
 * shared fields and then configures the mode: a strip or bar scroll, per-row jitter, or panel
 * start and end positions, with most modes also building a square cell grid. Each tick, update()
 * advances the state and returns true once the effect has ended or is idle, and render() draws the
 * current state. For modes 1 to 4, render() itself detects the end and switches to mode 10 or 11.
 * Fields such as phase, step and cellSpan mean different things in each mode family.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.Screen;
import com.dalravik.BitmapWrapper;

import java.util.Random;

/**
 * Screen transition effects selected by a mode number; start(mode) sets them up, update() advances
 * them once per tick and render() draws them through the shared static screen.
 */
final class SpriteTransition
{
	static Random random = new Random();

	/**
	 * Static, so one init call sets the screen and renderer that every instance draws through.
	 */
	static Screen screen;

	static ImageRenderer imageBank;

	/**
	 * cellSize is the grid cell and scroll frame width in pixels; stepAmount is the growth or
	 * movement per update, which start resets to 8.
	 */
	int cellSize = 32, stepAmount = 8;

	public final int tileCount = 18;
	public final int tileStep = 1;

	public final int layerCount = 2;
	public final int layerMask = (1 << layerCount);

	/**
	 * End positions of the four panels in modes 16 to 19; posX and posY hold their current
	 * positions.
	 */
	int[] targetX = new int[4], targetY = new int[4];

	public int fillColor, slope;
	public int step;
	int lineColor;

	int rows, columns;
	public int width, height;
	int frameOffset;
	public int frameWidth;
	public int scrollMax,scrollPos,scrollSpeed;

	/**
	 * Per-cell progress in pixels, indexed [row][column]; the grid modes compare it against
	 * cellSize.
	 */
	int [][]cells;
	/**
	 * cellPos[k] is k * cellSize and serves both axes. cellSpan counts the active columns of each
	 * row in modes 1 and 2, and holds per-row jitter in modes 14 and 15.
	 */
	int []cellPos, cellSpan;

	/**
	 * 1 to 4 are square grids, 5 to 8 strip or bar scrolls, 10 is idle with nothing drawn, 11
	 * fills the screen with color 0, 12 and 13 animate tiles, 14 and 15 are ragged wipes, 16 to 19
	 * move panels, and 20 and 21 are panels at rest.
	 */
	int mode;

	/**
	 * Bit 0x1 draws edge lines, bit 0x2 marks a finished scroll that update reports, and bit 0x4
	 * holds the scroll still; bottom is the y the lower bar grows up from.
	 */
	int flags, offset2, bottom;

	int []posX = new int[4], posY = new int[4];

	public int x,y;

	/**
	 * Active row count in modes 1 and 2, animation frame in 12 and 13, and wipe edge x in 14 and
	 * 15.
	 */
	int phase;

	/**
	 * Instance field initializers run in textual order, so these must stay above the tables that
	 * read them, or the tables would be built from 0.
	 */
	int screenWidth = 480;
	int screenHeight = 320;

	/**
	 * Panel tables for modes 18 and 19: A and B are used when designWidth is at most 176, C and D
	 * when it is wider. With the 480 by 320 defaults, xPosB[0] is 80 and xPosA[0] is -16, so in
	 * mode 18 panel 0 travels 96 pixels left.
	 */
	final int[] xPosA = {
		screenWidth / 2 - 128 - 128, screenWidth / 2 + 96,
		screenWidth / 2 - 128 - 128, screenWidth / 2 + 96 };

	final int[] yPosA = {
		screenHeight / 2 - 128 - 32 - 96, screenHeight / 2 - 128 - 96,
		screenHeight / 2 + 96, screenHeight / 2 + 96 };

	final int[] xPosB = {
		screenWidth / 2 - 128 - 32, screenWidth / 2,
		screenWidth / 2 - 128 - 32, screenWidth / 2 };

	final int[] yPosB = {
		screenHeight / 2 - 128 - 32, screenHeight / 2 - 128 - 32,
		screenHeight / 2, screenHeight / 2 };

	final int[] xPosC = {
		screenWidth / 2 - 640, screenWidth / 2 + 256,
		screenWidth / 2 - 640, screenWidth / 2 + 256 };

	final int[] yPosC = {
		screenHeight / 2 - 384 - 128, screenHeight / 2 - 384 - 256,
		screenHeight / 2 + 256, screenHeight / 2 + 256 };

	final int[] xPosD = {
		screenWidth / 2 - 384, screenWidth / 2,
		screenWidth / 2 - 384, screenWidth / 2 };

	final int[] yPosD = {
		screenHeight / 2 - 384, screenHeight / 2 - 384,
		screenHeight / 2, screenHeight / 2 };

	/**
	 * Panel tables for modes 16 and 17, chosen by screen width in the same way as the position
	 * tables.
	 */
	final int[] xOffsetsA = { -128 - 36, screenWidth + 26 - 96,
		-128 + 44, screenWidth + 28 - 128 + 110 };

	final int[] yOffsetsA = { -128 + 68, -128 - 33, screenHeight, 100 };

	final int[] xOffsetsB = { -128 + 42, screenWidth + 26 - 128 - 64,
		-128 + 12, screenWidth + 28 - 128 - 128 };

	final int[] yOffsetsB = { -128 + 36, -128 + 36,
		100, 100 };

	final int[] xOffsetsC = { -512 + 122, screenWidth + 26 - 192 - 44,
		-512 + 316, screenWidth };

	final int[] yOffsetsC = { -320 + 96, -424, screenHeight, 160 };


	final int[] xOffsetsD = { -256 + 143, screenWidth + 26 - 192 - 64,
		-256 + 204, screenWidth + 28 - 320 };

	final int[] yOffsetsD = { -320 + 96, -320 + 96,
		160, 160 };

	/**
	 * Must run before render, which draws through the static screen. It leaves mode 10, in which
	 * update returns true and render draws nothing.
	 */
	final void init(Screen screen, ImageRenderer renderer) {
		SpriteTransition.screen = screen;
		imageBank = renderer;
		mode = 11;
		mode = 10;
	}

	/**
	 * Sets the sprite frame used by the panel modes, starts the mode and then raises the step to
	 * 64 pixels per tick.
	 */
	final void startWithFrame(int mode, int frameOffset) {
		this.frameOffset = frameOffset;
		start(mode);
		// Set after start because start resets stepAmount to 8; at 64 pixels per tick, panel 0 in
		// mode 18 moves 80, 16, -48 and then clamps to -16.
		stepAmount = 64;
	}

	/**
	 * Every call rebuilds the state, so a running effect can be replaced at any time. Modes 5 to 8
	 * and 14 to 15 return before the grid build below; all others build it.
	 */
	final void start(int mode) {
		this.mode = mode;
		phase = 1;
		// wider screens use the larger panel layouts
		boolean large = Screen.designWidth > 176;

		x = 0;
		y = 0;
		frameWidth = 22;
		slope = 2;
		scrollSpeed = 2;
		step = 0;
		stepAmount = 8;

		switch (this.mode) {
		case 5:
			// Mode 5 starts at step 3, a strip reveal; mode 6 below starts at step 1, a strip
			// cover. Both use 32-pixel frames, and the slope is 32 / 3 = 10.
			setupScroll(Screen.designWidth, Screen.designHeight, cellSize, 3, cellSize / 3);
			return;

		case 6:
			setupScroll(Screen.designWidth, Screen.designHeight, cellSize, 1, cellSize / 3);
			return;

		case 7:
			// Mode 7: each bar starts half the height plus 3 tall, because step 7 sets scrollPos
			// to height, then shrinks by 24 per render until gone. Flag 1 adds white edge lines.
			configure(0, 0, Screen.designWidth, (Screen.designHeight >> 1) + 3, 7, 24, 0, 0, 0, 1, 0xFFFFFF, Screen.designWidth, Screen.designHeight);
			return;

		case 8:
			// Mode 8 starts at step 6: the top and bottom bars grow by 24 per render until
			// scrollPos passes half the height plus 3, so they meet and overlap in the middle.
			configure(0, 0, Screen.designWidth, Screen.designHeight, 6, 24, 0, (Screen.designHeight >> 1) + 3, 0, 1, 0xFFFFFF, Screen.designWidth, Screen.designHeight);
			return;

		case 12:
		case 13:
			// Mode 12 counts frames down from 4 and mode 13 counts up from 0; the break still
			// builds the grid, because render places tiles by cellPos, columns and rows.
			if (this.mode == 12)
				phase = 4;
			else
				phase = 0;
			break;

		case 14:
		case 15:
			phase = 0;
			// One jitter entry per pixel row; returning here skips the grid build so cellSpan
			// keeps this meaning.
			cellSpan = new int[Screen.designHeight];
			for (int i = 0; i < Screen.designHeight; i++)
				cellSpan[i] = (random.nextInt() & 0x7FFFFFFF) % 20;
			stepAmount = 24;
			return;

		case 16:
			// Only one axis per panel moves in modes 16 and 17, so only those coordinates differ
			// between the source and target tables.
			if (large) {
				for (int i = 0; i < xOffsetsA.length; i++) {
					posX[i] = xOffsetsD[i];
					posY[i] = yOffsetsD[i];
					targetX[i] = xOffsetsC[i];
					targetY[i] = yOffsetsC[i];
				}
				break;
			}
			for (int i = 0; i < xOffsetsA.length; i++) {
				posX[i] = xOffsetsB[i];
				posY[i] = yOffsetsB[i];
				targetX[i] = xOffsetsA[i];
				targetY[i] = yOffsetsA[i];
			}
			break;

		case 17:
			if (large) {
				for (int i = 0; i < xOffsetsA.length; i++) {
					posX[i] = xOffsetsC[i];
					posY[i] = yOffsetsC[i];
					targetX[i] = xOffsetsD[i];
					targetY[i] = yOffsetsD[i];
				}
				break;
			}
			for (int i = 0; i < xOffsetsA.length; i++) {
				posX[i] = xOffsetsA[i];
				posY[i] = yOffsetsA[i];
				targetX[i] = xOffsetsB[i];
				targetY[i] = yOffsetsB[i];
			}
			break;

		case 18:
			if (large) {
				for (int i = 0; i < xOffsetsA.length; i++) {
					posX[i] = xPosD[i];
					posY[i] = yPosD[i];
					targetX[i] = xPosC[i];
					targetY[i] = yPosC[i];
				}
				break;
			}
			for (int i = 0; i < xOffsetsA.length; i++) {
				posX[i] = xPosB[i];
				posY[i] = yPosB[i];
				targetX[i] = xPosA[i];
				targetY[i] = yPosA[i];
			}
			break;

		case 19:
			if (large) {
				for (int i = 0; i < xOffsetsA.length; i++) {
					posX[i] = xPosC[i];
					posY[i] = yPosC[i];
					targetX[i] = xPosD[i];
					targetY[i] = yPosD[i];
				}
				break;
			}
			for (int i = 0; i < xPosA.length; i++) {
				posX[i] = xPosA[i];
				posY[i] = yPosA[i];
				targetX[i] = xPosB[i];
				targetY[i] = yPosB[i];
			}
			break;

		default:
			break;
		}

		// Ceiling division: a 176-wide screen with 32-pixel cells gives 5 remainder 16, so 6
		// columns, and a partial cell still gets covered.
		columns = Screen.designWidth / cellSize;
		if (Screen.designWidth % cellSize > 0)
			columns++;

		rows = Screen.designHeight / cellSize;
		if (Screen.designHeight % cellSize > 0)
			rows++;

		// cellPos indexes both columns and rows, and cells is square, so both are sized to the
		// larger count; 480 by 320 gives 15 by 15.
		int size;
		if (columns > rows)
			size = columns;
		else
			size = rows;

		cellSpan = new int[size];
		cells = new int[size][size];
		cellPos = new int[size];

		for (int i = 0; i < size; i++) {
			cellSpan[i] = 1;
			cellPos[i] = cellSize * i;
			for (int j = 0; j < size; j++)
				cells[i][j] = 0;
		}
	}

	/**
	 * Advances one tick. It returns true when the effect has ended or the mode is idle, and false
	 * while it runs; modes 1 to 4 always return false here, since their end is found in render.
	 */
	final boolean update() {

		switch (mode) {
		case 1:
		case 2:
			// Only the first phase rows are active; row i grows its first cellSpan[i] cells, each
			// capped at cellSize.
			for (int i = 0; i < phase; i++) {
				for (int j = 0; j < cellSpan[i]; j++) {
					cells[i][j] += stepAmount;
					if (cells[i][j] > cellSize)
						cells[i][j] = cellSize;
				}

				// When a row's newest cell reaches half a cell, the row widens by one, and its
				// first widening starts the next row. With stepAmount 8, cell 0 of row 0 reaches
				// 16 on the second update, so row 1 starts then, giving a diagonal wave.
				if (cells[i][cellSpan[i] - 1] >= cellSize / 2 && cellSpan[i] < columns) {
					if (cellSpan[i] == 1) {
						phase++;
						if (phase >= rows)
							phase = rows;
					}
					cellSpan[i]++;
				}
			}
			return false;

		case 3:
		case 4:
			// All cells grow together with no cap; render switches mode once the last cell reaches
			// cellSize.
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < columns; j++)
					cells[i][j] += stepAmount;
			return false;

		case 5:
		case 6:
		case 7:
		case 8:
			// Bit 0x2 is set by flagFinished in render once the scroll passes its limit.
			if ((flags & 0x2) != 0) {
				reset();

				return true;
			}
			return false;
		case 10:
		case 11:
			return true;

		case 12:
			phase--;
			if (phase < 0) {
				reset();
				mode = 10;
				return true;
			}
			return false;

		case 13:
			phase++;
			if (phase > 4) {
				reset();
				mode = 11;
				return true;
			}
			return false;

		case 14:
			phase += stepAmount;
			// phase grows by stepAmount here and by 3 per render. Ending 30 pixels past the right
			// edge clears the jitter, which is at most 19; on a 480-wide screen the wipe takes
			// about 19 update and render pairs.
			if (phase > (Screen.designWidth + 30)) {
				reset();
				mode = 10;
				return true;
			}
			return false;

		case 15:
			phase += stepAmount;
			if (phase > (Screen.designWidth + 30)) {
				reset();
				mode = 11;
				return true;
			}
			return false;

		case 16: {
			// Counts how many of the four moving coordinates have reached their targets; all four
			// must arrive before the resting mode is set.
			int arrived = 0;

			posX[0] -= stepAmount;
			if (posX[0] <= targetX[0]) {
				posX[0] = targetX[0];
				arrived++;
			}

			posX[3] += stepAmount;
			if (posX[3] >= targetX[3]) {
				posX[3] = targetX[3];
				arrived++;
			}

			posY[1] -= stepAmount;
			if (posY[1] <= targetY[1]) {
				posY[1] = targetY[1];
				arrived++;
			}

			posY[2] += stepAmount;
			if (posY[2] >= targetY[2]) {
				posY[2] = targetY[2];
				arrived++;
			}

			if (arrived >= 4)
				mode = 20;
			break;
		}
		case 17: {
			int arrived = 0;

			posX[0] += stepAmount ;
			if (posX[0] >= targetX[0]) {
				posX[0] = targetX[0];
				arrived++;
			}

			posX[3] -= stepAmount;
			if (posX[3] <= targetX[3]) {
				posX[3] = targetX[3];
				arrived++;
			}

			posY[1] += stepAmount;
			if (posY[1] >= targetY[1]) {
				posY[1] = targetY[1];
				arrived++;
			}

			posY[2] -= stepAmount;
			if (posY[2] <= targetY[2]) {
				posY[2] = targetY[2];
				arrived++;
			}

			if (arrived >= 4)
				mode = 21;
			break;
		}
		case 18: {
			int arrived = 0;

			// Panels move in pairs; only the first panel of each pair is tested, and the partner
			// is snapped along with it.
			posX[0] -= stepAmount;
			posX[2] -= stepAmount;
			if (posX[0] <= targetX[0]) {
				posX[0] = targetX[0];
				posX[2] = targetX[2];
				arrived++;
			}

			posX[1] += stepAmount;
			posX[3] += stepAmount;
			if (posX[1] >= targetX[1]) {
				posX[1] = targetX[1];
				posX[3] = targetX[3];
				arrived++;
			}

			posY[0] -= stepAmount;
			posY[1] -= stepAmount;
			if (posY[0] <= targetY[0]) {
				posY[0] = targetY[0];
				posY[1] = targetY[1];
				arrived++;
			}

			posY[2] += stepAmount;
			posY[3] += stepAmount;
			if (posY[2] >= targetY[2]) {
				posY[2] = targetY[2];
				posY[3] = targetY[3];
				arrived++;
			}

			if (arrived >= 4)
				mode = 20;
			break;
		}
		case 19: {
			int arrived = 0;

			posX[0] += stepAmount;
			posX[2] += stepAmount;
			if (posX[0] >= targetX[0]) {
				posX[0] = targetX[0];
				posX[2] = targetX[2];
				arrived++;
			}

			posX[1] -= stepAmount;
			posX[3] -= stepAmount;
			if (posX[1] <= targetX[1]) {
				posX[1] = targetX[1];
				posX[3] = targetX[3];
				arrived++;
			}

			posY[0] += stepAmount;
			posY[1] += stepAmount;
			if (posY[0] >= targetY[0]) {
				posY[0] = targetY[0];
				posY[1] = targetY[1];
				arrived++;
			}

			posY[2] -= stepAmount;
			posY[3] -= stepAmount;
			if (posY[2] <= targetY[2]) {
				posY[2] = targetY[2];
				posY[3] = targetY[3];
				arrived++;
			}

			if (arrived >= 4)
				mode = 21;
			break;
		}
		case 20:
		case 21:
			return true;

		}

		return false;
	}

	/**
	 * Draws the current mode. For modes 1 to 4 it also finishes the effect, switching to mode 11
	 * after a cover or mode 10 after a reveal.
	 */
	final void render() {
		// Draws each panel as a gridSize by gridSize grid of 64 pixel tiles from one strip image:
		// corners, edges, then the centre. gridSize is 5, or 6 on screens wider than 176.
		if (mode == 16 || mode == 17 || mode == 18 || mode == 19 || mode == 20 || mode == 21) {
			int gridSize = 5;

			if (Screen.designWidth > 176)
				gridSize++;
			for (int i = 0; i < 4; i++) {
				int x2 = posX[i];
				int y2 = posY[i];

				// All four panels use the same strip image; if it is not loaded, nothing is drawn
				// and the motion continues unseen.
				BitmapWrapper sprite = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 75 + frameOffset);

				if (sprite == null)
					continue;

				// x3 and y3 are the last tile column and row; with gridSize 5 they lie 256 pixels
				// from the panel origin.
				int x3 = x2 + 64 * (gridSize - 1);
				int y3 = y2 + 64 * (gridSize - 1);

				// corner tiles
				screen.drawSpriteRegion(sprite, 0, 0, 64, 64, x2, y2);
				screen.drawSpriteRegion(sprite, 128, 0, 64, 64, x3, y2);
				screen.drawSpriteRegion(sprite, 384, 0, 64, 64, x2, y3);
				screen.drawSpriteRegion(sprite, 512, 0, 64, 64, x3, y3);

				int x = x2 + 64;

				for (int j = 1; j < gridSize - 1; j++) {
					screen.drawSpriteRegion(sprite, 64, 0, 64, 64, x, y2);
					screen.drawSpriteRegion(sprite, 448, 0, 64, 64, x, y3);

					x += 64;
				}

				y2 += 64;
				// x is reused as a vertical coordinate, starting one tile below the top edge.
				x = y2;
				for (int j = 1; j < gridSize - 1; j++) {
					screen.drawSpriteRegion(sprite, 192, 0, 64, 64, x2, x);
					screen.drawSpriteRegion(sprite, 320, 0, 64, 64, x3, x);

					x += 64;
				}

				for (int j = 1; j < gridSize - 1; j++) {
					// y3 is free to reuse as a horizontal coordinate, because the bottom edge that
					// needed it is already drawn; y2 already points one tile down.
					y3 = x2 + 64;
					for (int k = 1; k < gridSize - 1; k++) {
						screen.drawSpriteRegion(sprite, 256, 0, 64, 64, y3, y2);
						y3 += 64;
					}
					y2 += 64;
				}
			}
			return;
		}

		if (mode == 14) {
			// phase also advances here, so the wipe speed depends on both the update rate and the
			// render rate.
			phase += 3;
			Screen.fillRectColor(phase, 0, Screen.designWidth, Screen.designHeight, 0);

			for (int i = 0; i < Screen.designHeight; i++) {
				cellSpan[i] = (random.nextInt() & 0x7FFFFFFF) % 20;
				// Each row's black region starts up to 19 pixels left of the wipe edge,
				// re-randomised every frame, so the edge looks ragged.
				Screen.fillRectColor(phase - cellSpan[i], i, Screen.designWidth, i + 1, 0);
			}
			return;
		} else if (mode == 15) {
			phase += 3;
			Screen.fillRectColor(0, 0, phase, Screen.designHeight, 0);

			for (int i = 0; i < Screen.designHeight; i++) {
				cellSpan[i] = (random.nextInt() & 0x7FFFFFFF) % 20;
				// Mirror of mode 14: black runs from the left, and each row extends up to 19
				// pixels past the edge.
				Screen.fillRectColor(phase, i, phase + cellSpan[i], i + 1, 0);
			}
			return;
		} else if (mode == 12 || mode == 13) {
			BitmapWrapper sprite = ImageRenderer.getImage(18);

			// Every cell shows frame phase of a 32 by 32 strip; phase stays within 0 to 4 because
			// update switches mode once it leaves that range.
			for (int i = columns - 1; i >= 0; i--)
				for (int j = rows - 1; j >= 0; j--)
					screen.drawSpriteFrame(sprite, phase, 32, 32, cellPos[i], cellPos[j]);

			return;
		}

		else if (mode >= 5 && mode <= 8) {
			int scrollSize = 0;

			// Only the strip steps, 1 to 4, need a strip count; step 0 is the state after
			// finishing and draws nothing. With width 480 and frameWidth 32 there are 16 strips.
			if (step < 5) {
				if (step == 0 || frameWidth == 0)
					return;

				scrollSize = width / frameWidth + 1;
			}

			// First switch moves scrollPos by scrollSpeed per render. Bit 0x4 freezes it, and
			// passing the limit clamps it, moves to a resting step and sets the finished bit.
			switch (step) {
			case 1:
			case 3:
				scrollPos = 0;
				step++;
				break;

			case 2:
				if ((flags & 0x4) == 0) {
					scrollPos += scrollSpeed;
					if (scrollPos > scrollMax) {
						scrollPos = scrollMax;
						step = 15;
						flagFinished();
					}
				}

				break;

			case 4:
				if ((flags & 0x4) == 0) {
					scrollPos += scrollSpeed;

					if (scrollPos > scrollMax) {
						scrollPos = scrollMax;
						step = 0;
						flagFinished();
					}
				}
				break;

			case 6:
				if ((flags & 0x4) == 0) {
					scrollPos += scrollSpeed;
					if (scrollPos > scrollMax) {
						scrollPos = scrollMax;
						step = 9;
						flagFinished();
					}
				}
				break;

			case 7:
			case 10:
			case 12:
				// These steps start from full height, and the next step moves scrollPos from
				// there.
				scrollPos = height;
				step++;
				break;

			case 8:
			case 13:
				if ((flags & 0x4) == 0) {
					scrollPos -= scrollSpeed;

					if (scrollPos < 0) {
						scrollPos = 0;
						step = 0;
						flagFinished();
					}
				}
				break;

			case 11:
				if ((flags & 0x4) == 0) {
					scrollPos += scrollSpeed;
					if (scrollPos > scrollMax) {
						scrollPos = scrollMax;
						step = 14;
						flagFinished();
					}
				}
				break;
			}

			// Second switch draws the state the first switch just set.
			switch (step) {
			case 15:
			case 2:
				for (int i = 0; i < scrollSize; i++) {
					int x = i * frameWidth;
					// Strip i widens from its left edge once scrollPos exceeds slope * i minus
					// frameWidth / 3. With frameWidth 32, slope 10, i 2 and scrollPos 30, the
					// width is 10 - 20 + 30 = 20, capped at 32.
					int stripWidth = frameWidth / 3 - slope * i + scrollPos;
					stripWidth = stripWidth >= frameWidth ? frameWidth : stripWidth;
					Screen.fillRectSized(x + this.x, y, stripWidth, height,fillColor);
				}
				break;

			case 4:
				for (int i = 0; i < scrollSize; i++) {
					// Each strip shrinks toward its right edge, lagging slope * i. With i 2,
					// scrollPos 30 and the same sizes, it spans 74 to 96, the right 22 pixels of
					// its 64 to 96 cell.
					int lag = slope * i;
					int offX = frameWidth * i - lag + scrollPos;
					int stripWidth = frameWidth + lag - scrollPos;
					stripWidth = stripWidth <= 0 ? 0 : stripWidth;
					Screen.fillRectSized(offX + this.x, y, stripWidth, height,fillColor);
				}
				break;

			case 6:
			case 9:
			case 8:
				// The top bar grows down from y and the bottom bar grows up from bottom, each
				// scrollPos tall. With flag 0x1, a line is drawn 3 pixels inside each bar's inner
				// edge.
				Screen.fillRectSized(x, y, width, scrollPos, fillColor);

				if ((flags & 0x1) != 0)
					Screen.drawRectOutline(x, y + scrollPos - 3, x + width, y + scrollPos - 3, lineColor);

				Screen.fillRectSized(x, bottom - scrollPos, width, scrollPos, fillColor);

				if ((flags & 0x1) != 0)
					Screen.drawRectOutline(x, bottom - scrollPos + 3, width, bottom - scrollPos + 3, lineColor);

				break;

			case 14:
			case 13:
			case 11:
				// The shift binds looser than the subtraction, so y is (bottom - scrollPos) / 2;
				// bottom 320 and scrollPos 100 give 110.
				Screen.fillRectSized(x, bottom - scrollPos >> 1, width, scrollPos, fillColor);

				break;
			}
			return;
		}
		if (mode == 11) {
			Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, 0);
			return;
		}

		// cellSpan is null after reset, so a finished grid effect stops drawing here.
		if (cellSpan == null || mode == 10)
			return;

		for (int i = 0; i < rows; i++) {
			int y = cellPos[i];

			for (int j = 0; j < columns; j++) {
				int x = cellPos[j];

				int squareSize = 0;

				// Modes 2 and 4 grow squares from nothing to full cells, covering the screen;
				// modes 1 and 3 shrink full squares, revealing it.
				if (mode == 2 || mode == 4)
					squareSize = cells[i][j];
				else if (mode == 1 || mode == 3)
					squareSize = cellSize - cells[i][j];

				// Centres the square in its cell; with a cellSize of 32 and squareSize of 20 the offset
				// is 6.
				int offX = (cellSize - squareSize) >> 1;
				int offY = offX;

				Screen.fillRectColor(x + offX, y + offY, x + offX + squareSize, y + offY + squareSize, 0);
			}
		}

		// The bottom-right cell is the last to start in modes 1 and 2, and in modes 3 and 4 all
		// cells grow together, so its reaching cellSize marks the end of the effect.
		if (cells[rows - 1][columns - 1] >= cellSize) {
			if (mode == 2 || mode == 4)
				mode = 11;
			else {
				mode = 10;
			}

			reset();

			return;
		}
	}

	/**
	 * Drops the grid arrays, which ends grid drawing through the null check in render.
	 */
	private void reset() {
		cellSpan =null;
		cells=null;
		cellPos=null;
	}

	/**
	 * With width 480, frameWidth 32 and slope 10, scrollSize is 14 and scrollMax is 14 * 22 = 308,
	 * so at speed 6 the scroll passes its limit after 52 renders.
	 */
	private void setupScroll(int screenWidth, int screenHeight, int frameWidth, int startStep, int slope) {
		flags = 0;

		if (slope > frameWidth)
			slope = frameWidth;

		int scrollSize = (screenWidth / frameWidth) - 1;
		this.scrollMax = scrollSize * (frameWidth - slope);

		this.frameWidth = frameWidth;

		configure(0, 0, screenWidth, screenHeight, startStep, 6, slope, scrollMax, 0, 0, 0, 0, 0);
	}

	/**
	 * bounds becomes scrollMax, x1 and y1 become width and height, and speed becomes scrollSpeed;
	 * scrollPos and frameWidth are left as they are.
	 */
	private void configure(int x0, int y0, int x1, int y1, int step, int speed, int slope, int bounds, int rot, int flags, int lineColor, int offset2, int bottom) {
		fillColor=0;
		this.step = step;
		this.scrollMax = bounds;
		this.width = x1;

		this.height = y1;

		this.scrollSpeed = speed;

		this.x = 0;
		this.y = 0;

		this.slope = slope;
		this.flags = flags;
		this.lineColor = lineColor;
		this.offset2 = offset2;
		this.bottom = bottom;
	}

	/**
	 * Sets bit 0x2, which update reads to report the scroll modes as done.
	 */
	private void flagFinished() {
		flags |= (1 << 1);
	}
}
