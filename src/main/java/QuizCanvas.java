/*
 * Presents a randomly chosen quiz question on a MIDP canvas and scores the key pressed in reply.
 * newQuestion picks a question mode from 1 to 26 that is not in the recent list and hands it to
 * one of three builders. The builder fills the form, may load a figure, sets inputType and stores
 * the expected answer. handleKey compares a key with that answer and starts the feedback time,
 * which isExpired reads. paint and layout then draw and place the form, figure, tooltip and tiled
 * background text that the builders left in the shared fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Renders quiz questions and checks the key chosen as answer.
 * Builds the prompt and options for the various question types and lays them out in a Form.
 */
public final class QuizCanvas extends BaseScreen {
	private Form form;
	private int formWidth;
	private int formHeight;
	private int inputType; // Answer input: 0=two choices (keys 4/6), 1=three choices (keys 1-3), 2=single digit (keys 0-9)
	/**
	 * Expected reply: 0 or 1 for the side in two-choice mode, the option number 1..3 in
	 * three-choice mode, or the digit 0..9 in digit mode.
	 */
	private int answer;
	private ImageItem figure;
	/**
	 * When true, paint draws the figure 6 pixels lower.
	 */
	private boolean figureOffset;
	private boolean forwardsKeys;
	/**
	 * Vertical room kept for the figure. Builders set any nonzero value to half the screen height,
	 * and newQuestion then replaces it with the figure height.
	 */
	private int figureSpace;
	private String backgroundText;
	private ImageItem hintFigure;
	private String tooltipText;
	/**
	 * Only the mode 16 question sets this, and newQuestion clears it at the start of every
	 * question.
	 */
	private boolean showTooltip;
	private boolean tooltipOnRight;

	/**
	 * The first eight entries are text keys read with Utils.getString. The last eight are the
	 * images shown for the same slots, so the text at index i goes with the image at i + 8.
	 */
	private static final int[] pictureCodes = {
		184, 185, 186, 187, 188, 189, 190, 191,
		327696, 393219, 262257, 327685, 393223, 262259, 393221, 393217
	};
	/**
	 * Pairs sit half the array apart: index 0 goes with 3, 1 with 4 and 2 with 5.
	 */
	private static final int[] choiceCodes = {195, 197, 199, 196, 198, 200};
	private static final int[] colorNameKeys = {207, 208, 209};
	private static final int[] shapeNameKeys = {211, 212, 213};
	/**
	 * Rows follow colorNameKeys and columns follow the seven figure frames. Each value is the
	 * count that gives the correct answer, for example row 0, frame 3 gives 3.
	 */
	private static final int[][] colorCounts = {
		{1, 2, 3, 3, 2, 1, 4},
		{4, 3, 2, 1, 2, 3, 1},
		{5, 5, 5, 4, 4, 4, 5}
	};
	private static final int[][] shapeCounts = {
		{3, 4, 1, 2, 3, 1},
		{2, 1, 2, 2, 2, 4},
		{5, 5, 3, 4, 5, 5}
	};
	/**
	 * Rows are for W, A and O and columns for the four figure frames. The letters in the prompt
	 * and the title are added to these counts.
	 */
	private static final int[][] letterCounts = {
		{3, 2, 2, 2},
		{0, 1, 1, 0},
		{0, 0, 0, 1}
	};
	private static final int[] dotPictures = {327681, 327683, 458753, 393231, 6, 5, 8, 0};

	/**
	 * @param screenWidth screen width
	 * @param screenHeight screen height
	 */
	public QuizCanvas(int screenWidth, int  screenHeight) {
		// The form size stays zero until newQuestion runs. Until then the form is null, so layout
		// and paint skip it.
		finished = new ImageItem(ImageItem.load(786437), false);
		setScreenSize(screenWidth, screenHeight);
		setIcons(ImageItem.load(new int[]{655424, 655379, 655378}), ImageItem.load(new int[]{655426, 655381, 655383}));
		hintFigure = new ImageItem(ImageItem.load(new int[]{-1, -1, -1, -1, -1, -1, -1, -1, 196667, 196669}), false);
		showTooltip = false;
		tooltipOnRight = true;
		formWidth = 0;
		formHeight = 0;
	}

	/**
	 * Cleans up child controls and graphics.
	 */
	public final void release() {
		super.release();
		// Child items are released before the form reference is dropped. After release, paint and
		// layout skip the form until newQuestion builds a new one.
		if (form != null) {
			for (int ix = 0; ix < form.itemCount; ix++) {
				form.releaseItem(ix);
			}
		}
		if (hintFigure != null) {
			hintFigure.release();
		}
		if (figure != null) {
			figure.release();
		}
		form = null;
	}

	/**
	 * Positions the form below the figure, or centred when there is none,
	 * leaving room for the buttons when they are shown.
	 */
	public final void layout() {
		super.layout();
		// Subtraction binds tighter than a shift, so this is (height - formHeight) / 2, which
		// centres the form vertically.
		int formY = top + (height - formHeight >> 1);
		if (form != null) {
			if (figure != null) {
				// With a figure, the form sits at the bottom edge of the area, below the figure.
				formY = top + height - formHeight;
			}
			if (hasButtons) {
				// This moves the form up by half a button height so the buttons below it stay
				// visible.
				formY -= buttons[0].getHeight() >> 1;
			}
			form.setBounds(left + (width - form.width >> 1), formY, formWidth, formHeight);
		}
	}

	/**
	 * Returns true once the feedback time has run out.
	 */
	public final boolean isExpired(int ix) {
		// handleKey sets feedbackTime to 500 whenever it accepts an answer key. Feedback therefore
		// counts as expired until a key is pressed and again once the time falls to zero or below.
		if (feedbackTime <= 0) {
			return true;
		}
		return false;
	}
	/**
	 * Renders background, figure, tooltip and form items.
	 */
	public final void paint(Graphics g) {
		int x;
		int y;
		int columns;
		int rows;
		int row;
		int column;
		if (backgroundText != null) {
			x = font.stringWidth(backgroundText);
			y = font.getHeight();
			// The text is tiled across the width in whole copies only. For example, a width of 240
			// and text 50 pixels wide gives 4 columns.
			columns = width / x;
			// One extra row makes sure the repeated background text covers the whole figure area.
			rows = (figureSpace / y) + 1;
			for (column = 0; column < columns; column++) {
				for (row = 0; row < rows; row++) {
					font.drawString(g, backgroundText, left + (column * x), top + (row * y), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (figure != null) {
			// The figure is centred horizontally. Its y position is one frame height below the top
			// of the area.
			x = left + (width >> 1);
			y = top + figure.getFrameHeight();
			if (figureOffset) {
				y += 6;
			}
			figure.paint(g, x, y);
		}
		if (showTooltip) {
			// The tooltip is centred at a quarter of the screen width, or at three quarters when
			// it goes on the right.
			x = Engine.getScreenWidth() >> 2;
			if (tooltipOnRight) {
				x = Engine.getScreenWidth() - x;
			}
			drawTooltip(g, x, (Engine.getScreenHeight() >> 2) - 24);
		}
		if (form != null) {
			form.paint(g);
		}
	}
	/**
	 * Prepares a new question by resetting state and generating prompt/options.
	 */
	public final void newQuestion() {
		int labelWidth = Engine.getScreenWidth();
		int maxHeight = Engine.getScreenHeight();
		hasButtons = false;
		figureOffset = false;
		forwardsKeys = false;
		backgroundText = null;
		showTooltip = false;
		tooltipText = null;
		int ix;
		int mode;
		// Items from the previous question are released before a new form replaces it.
		if (form != null) {
			for (ix = 0; ix < form.itemCount; ix++) {
				form.releaseItem(ix);
			}
			form = null;
		}
		form = new Form();
		form.setPadding(1, 5, 0);
		form.setGap(5);
		form.setOptions(false, false, false);
		figureSpace = 0;
		if (figure != null) {
			figure.release();
			figure = null;
		}
		// Modes are redrawn until one is not marked recent. The chosen mode is then written into
		// the ring of recent modes, and the index wraps to 0 at the end of the array.
		do {
			mode = random(26) + 1;
		} while (isRecent(mode));
		recentQuestions[recentIndex] = mode;
		recentIndex = (recentIndex + 1) % recentQuestions.length;
		int titleKey;
		// Modes 1..5, 15 and 17..26 are three-choice questions, modes 6..10 are digit questions,
		// and modes 11..14 and 16 are two-choice questions.
		if (mode < 6 || mode == 15 || mode >= 17) {
			titleKey = 182;
			buildThreeChoiceQuestion(mode);
		} else if (mode <= 10 && mode != 16) {
			titleKey = 180;
			buildDigitQuestion(mode);
		} else {
			titleKey = 181;
			buildTwoChoiceQuestion(mode);
		}
		form.setTitle(" " + Utils.getString(titleKey), null, 0);
		// The height is measured after the builder has filled the items and the title is set, so
		// it covers every row.
		int boxHeight = form.preferredHeight(labelWidth, maxHeight);
		int formY = top + (height - boxHeight >> 1);
		// A figure takes the top of the area, and the form goes directly below it.
		if (figure != null) {
			figureSpace = figure.getHeight();
			formY = top + figureSpace;
		}
		// This keeps the form above the softkey bar. For example, a screen 320 high with a 40
		// pixel bar and a 100 pixel form at y 250 ends past 280, so y becomes 180.
		if (formY + boxHeight > Engine.getScreenHeight() - Engine.getSoftkeyHeight()) {
			formY = (Engine.getScreenHeight() - Engine.getSoftkeyHeight()) - boxHeight;
		}
		// When buttons are shown, the form moves up a second time so that one button frame fits
		// between it and the softkey bar.
		if (hasButtons && (formY + boxHeight) + buttons[0].getFrameHeight() > Engine.getScreenHeight() - Engine.getSoftkeyHeight()) {
			formY = ((Engine.getScreenHeight() - Engine.getSoftkeyHeight()) - boxHeight) - buttons[0].getFrameHeight();
		}
		form.setBounds((Engine.getScreenWidth() - labelWidth) >> 1, formY, labelWidth, boxHeight);
		formWidth = labelWidth;
		formHeight = boxHeight;
		if (hasButtons) {
			// Both buttons share one y position, half a frame below the bottom of the form.
			buttonCoords[2] = formY + boxHeight + (buttons[0].getFrameHeight() / 2);
			buttonCoords[3] = buttonCoords[2];
		}
		// The marker starts at the centre of the form. handleKey uses it for three-choice and
		// digit replies.
		markerX = left + (width >> 1);
		markerY = formY + (boxHeight >> 1);
	}
	/**
	 * Checks a key press against the answer; returns 0 if right, 1 if wrong and 3 if the key is ignored.
	 */
	public final int handleKey(int keyCode) {
		// Input type 0 accepts either the mapped key or the raw code of key 4 or 6, so the digit
		// keys and any key mapped to them both work.
		int mapped = Engine.mapKey(keyCode);
		switch (inputType) {
			case 0:
				// The marker is moved off screen, because two-choice feedback uses chosenSide and
				// resultMark instead.
				markerX = -100;
				markerY = -100;
				if (mapped == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM4) {
					feedbackTime = 500;
					// chosenSide 0 is the left side (key 4) and 1 is the right side (key 6).
					// resultMark 1 means right and 2 means wrong.
					chosenSide = 0;
					if (answer == 0) {
						resultMark = 1;
						return 0;
					}
					resultMark = 2;
					return 1;
				} else if (mapped == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM6) {
					feedbackTime = 500;
					chosenSide = 1;
					if (answer == 1) {
						resultMark = 1;
						return 0;
					}
					resultMark = 2;
					return 1;
				}
				break;
			case 1:
				// Unlike type 0, this case checks only the raw key code, so keys mapped to digits
				// are not accepted here.
				if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM3) {
					feedbackTime = 500;
					markAt(markerX, markerY);
					// For keys 1 to 3, keyCode - KEY_NUM0 gives the option number 1..3 that is
					// compared with answer.
					if (answer == (keyCode - Canvas.KEY_NUM0)) {
						return 0;
					}
					return 1;
				}
				break;
			case 2:
				if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
					feedbackTime = 500;
					markAt(markerX, markerY);
					// Any digit key is accepted; keyCode - KEY_NUM0 is the digit value, for example
					// key 7 gives 7.
					if (answer == (keyCode - Canvas.KEY_NUM0)) {
						return 0;
					}
					return 1;
				}
				break;
			default:
				break;
		}
		// 3 means the key is not an answer for the current input type and no feedback is started.
		return 3;
    }
    /**
     * Passes navigation keys to the form. In the mode 14 question, it also passes them to the
     * figure.
     */
    public final void forwardKey(int key) {
		if (form != null) {
			form.handleKey(key);
		}
		if (forwardsKeys) {
			figure.handleKey(key);
		}
    }

	/**
	 * Draws tooltip content centred on the given x position.
	 */
	private void drawTooltip(Graphics g, int x, int y) {
		// The width and height include 6 pixels of padding on each side. For example, text 40
		// pixels wide gives tipW 52.
		int tipW = font.stringWidth(tooltipText) + 12;
		// The x position moves left by half the width plus one. For a centre of 100 and tipW 52, x
		// becomes 73.
		x -= (tipW >> 1) + 1;
		int tipH = font.getHeight() + 12;
		g.setColor(0x00FFFFFF);
		// A white box is drawn, then a black outer border and a grey inner border. Each border is
		// one pixel further out than the one inside it.
		g.fillRect(x - 1, y - 1, tipW + 3, tipH + 3);
		g.setColor(0x00000000);
		g.drawRect(x - 3, y - 3, tipW + 6, tipH + 6);
		g.setColor(0x00717171);
		g.drawRect(x - 2, y - 2, tipW + 4, tipH + 4);
		font.drawString(g, tooltipText, x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Constructs prompt and options for three-choice questions; iterates to keep values distinct.
	 */
	private void buildThreeChoiceQuestion(int mode) {
		String sequenceText = null;
		String prompt = "";
		// roll is taken from random(300) and split into thirds at 100 and 200. These thirds choose
		// both the variant and the slot of the correct option.
		int roll = random(300);
		int correct = 0;
		int firstWrong = 0;
		int secondWrong = 0;
		int option1 = 0;
		int option2 = 0;
		int option3 = 0;
		boolean shuffle = true;
		boolean letterQuestion = false;
		String letter1 = "";
		String letter2 = "";
		String letter3 = "";
		boolean textOptions = true;
		inputType = 1;
		switch (mode) {
			case 1: {
				figureSpace = (height * 75) / 100;
				prompt = Utils.getString(183);
				// Only the text half of pictureCodes serves as options. The image shown comes from
				// the matching slot in the second half.
				int pick = random(pictureCodes.length >> 1);
				correct = pictureCodes[pick];
				figure = new ImageItem(ImageItem.load(pictureCodes[pick + (pictureCodes.length >> 1)]), false);
				figureSpace = figure.getHeight();
				// Each wrong text is redrawn until it differs from the correct one and from the
				// other wrong one. Eight slots always allow this.
				firstWrong = pictureCodes[random(pictureCodes.length >> 1)];
				while (firstWrong == correct) {
					firstWrong = pictureCodes[random(pictureCodes.length >> 1)];
				}
				secondWrong = pictureCodes[random(pictureCodes.length >> 1)];
				while (secondWrong == correct || secondWrong == firstWrong) {
					secondWrong = pictureCodes[random(pictureCodes.length >> 1)];
				}
				break;
			}
			case 2:
				textOptions = false;
				if (random(100) < 50) {
					prompt = Utils.getString(192);
					// The two numbers add up to 15. For example, level 3 and round 2 give 5 and
					// 10, and the prompt decides which of the two is correct.
					correct = level + round;
					firstWrong = 15 - correct;
				} else {
					prompt = Utils.getString(193);
					firstWrong = level + round;
					correct = 15 - firstWrong;
				}
				// The third number comes from a different random range than the two that add up to
				// 15.
				secondWrong = random(1500) + (random(9) * 12);
				break;
			case 3: {
				shuffle = false;
				String template = Utils.getString(194);
				correct = 201;
				option3 = 201;
				// The prompt names a pair from choiceCodes, and option 3 is always the answer. For
				// example, pick 1 shows 197 and 198.
				int pick = random(choiceCodes.length >> 1);
				option1 = firstWrong = choiceCodes[pick];
				option2 = secondWrong = choiceCodes[pick + (choiceCodes.length >> 1)];
				prompt = Utils.format(template, new String[] { Utils.getString(firstWrong), Utils.getString(secondWrong) });
				answer = 3;
				break;
			}
			case 4: {
				String series = "";
				textOptions = false;
				int term = 1;
				// The roll picks one of four series. Below 75 it counts 1, 2, 3, 4 and the answer
				// is 5. From 75 to 149 it gives 1, 3, 5, 7 and 9. From 150 to 224 it gives 2, 4,
				// 6, 8 and 10. From 225 up it gives 2, 4, 8, 16 and 32.
				if (roll >= 150) {
					term = 2;
				}
				for (int ix = 0; ix < 4; ix++) {
					if (ix > 0) {
						series = series + ", ";
					}
					series = series + term;
					if (roll < 75) {
						term++;
					} else if (roll < 150) {
						term += 2;
					} else if (roll < 225) {
						term += 2;
					} else {
						term *= 2;
					}
				}
				sequenceText = series + " ...";
				prompt = Utils.getString(202);
				correct = term;
				// The first wrong value is in 5..9 and the second in 10..31, each redrawn until it
				// differs from the correct value and the other wrong value.
				firstWrong = 5 + random(5);
				while (firstWrong == term) {
					firstWrong = 5 + random(5);
				}
				secondWrong = 10 + random(22);
				while (secondWrong == correct || secondWrong == firstWrong) {
					secondWrong = 10 + random(22);
				}
				break;
			}
			case 5: {
				textOptions = false;
				// total is 20..29 and part is 0..total-1 but not half of total, so the answer and
				// the first wrong value differ. Because total is at least 20, the loop below always
				// finds a third value different from the other two.
				int total = 20 + random(10);
				// For example, total 24 rejects part 12. With part 7 and a roll below 150, the
				// correct value is 7 and the first wrong value is 17.
				int part = random(total);
				while (part * 2 == total) {
					part = random(total);
				}
				String partTemplate;
				if (roll < 150) {
					partTemplate = Utils.getString(204);
					correct = part;
					firstWrong = total - part;
				} else {
					partTemplate = Utils.getString(205);
					correct = total - part;
					firstWrong = part;
				}
				String partText = Utils.format(partTemplate, new String[] { "" + part });
				prompt = Utils.format(Utils.getString(203), new String[] { "" + total, partText });
				sequenceText = null;
				while (true) {
					secondWrong = random(total);
					if (secondWrong != correct && secondWrong != firstWrong) {
						break;
					}
				}
				break;
			}
			case 15: {
				letterQuestion = true;
				int wordCount;
				int letterPos;
				if (randomBoolean()) {
					prompt = Utils.getString(227);
					wordCount = 5;
					letterPos = 3;
				} else {
					prompt = Utils.getString(228);
					wordCount = 7;
					letterPos = 2;
				}
				// Each pass drops the text up to and including the next space. After wordCount - 1
				// passes, word starts at the wordCount-th word, and letterPos picks its letter
				// counting from 1.
				String word = prompt;
				for (int ix = 1; ix < wordCount; ix++) {
					word = word.substring(word.indexOf(" ") + 1);
					word.trim();
				}
				int pos;
				// The roll puts the correct letter in slot 1, 2 or 3. The other two letters come
				// from prompt positions 0..3 and 11..15, so the prompt needs at least 16
				// characters.
				if (roll < 100) {
					letter1 = word.substring(letterPos - 1, letterPos);
					answer = 1;
					pos = random(4);
					letter2 = prompt.substring(pos, pos + 1);
					pos = random(5) + 11;
					letter3 = prompt.substring(pos, pos + 1);
					break;
				} else if (roll < 200) {
					letter2 = word.substring(letterPos - 1, letterPos);
					answer = 2;
					pos = random(4);
					letter1 = prompt.substring(pos, pos + 1);
					pos = random(5) + 11;
					letter3 = prompt.substring(pos, pos + 1);
					break;
				} else {
					letter3 = word.substring(letterPos - 1, letterPos);
					answer = 3;
					pos = random(4);
					letter1 = prompt.substring(pos, pos + 1);
					pos = random(5) + 11;
					letter2 = prompt.substring(pos, pos + 1);
					break;
				}
			}
			case 17: {
				String template = Utils.getString(232);
				int subjectKey;
				// Each subject key has its own correct text, and the same three text keys are
				// reordered as wrong options.
				if (roll < 100) {
					subjectKey = 233;
					correct = 236;
					firstWrong = 237;
					secondWrong = 238;
				} else if (roll < 200) {
					subjectKey = 234;
					correct = 237;
					firstWrong = 236;
					secondWrong = 238;
				} else {
					subjectKey = 235;
					correct = 238;
					firstWrong = 237;
					secondWrong = 236;
				}
				prompt = Utils.format(template, new String[] { Utils.getString(subjectKey) });
				break;
			}
			case 18:
				shuffle = false;
				prompt = Utils.getString(239);
				correct = 242;
				option3 = 242;
				firstWrong = 240;
				option1 = 240;
				secondWrong = 241;
				option2 = 241;
				answer = 3;
				break;
			case 19:
				prompt = Utils.getString(243);
				correct = 246;
				firstWrong = 245;
				secondWrong = 244;
				break;
			case 20: {
				String template = Utils.getString(247);
				int subjectKey;
				if (randomBoolean()) {
					subjectKey = 251;
				} else {
					subjectKey = 252;
				}
				int detailKey;
				// Only the first detail variant depends on the subject. The other two have fixed
				// options.
				if (roll < 100) {
					detailKey = 248;
					if (subjectKey == 251) {
						correct = 256;
						firstWrong = 253;
						secondWrong = 255;
					} else {
						correct = 253;
						firstWrong = 254;
						secondWrong = 255;
					}
				} else if (roll < 200) {
					detailKey = 249;
					correct = 254;
					firstWrong = 253;
					secondWrong = 255;
				} else {
					detailKey = 250;
					correct = 255;
					firstWrong = 254;
					secondWrong = 253;
				}
				prompt = Utils.format(template, new String[] { Utils.getString(detailKey), Utils.getString(subjectKey) });
				break;
			}
			case 21:
				prompt = Utils.getString(257);
				correct = 259;
				firstWrong = 258;
				secondWrong = 260;
				break;
			case 22:
				prompt = Utils.getString(261);
				correct = 262;
				firstWrong = 263;
				secondWrong = 264;
				break;
			case 23:
				prompt = Utils.getString(265);
				correct = 268;
				firstWrong = 266;
				secondWrong = 267;
				break;
			case 24:
				prompt = Utils.getString(269);
				correct = 272;
				firstWrong = 270;
				secondWrong = 271;
				break;
			case 25:
				prompt = Utils.getString(273);
				correct = 276;
				firstWrong = 274;
				secondWrong = 275;
				break;
			case 26:
				prompt = Utils.getString(277);
				correct = 280;
				firstWrong = 278;
				secondWrong = 279;
				break;
			default:
				break;
		}
		// place the correct option at a random position
		if (!letterQuestion && shuffle) {
			// For example, roll 160 puts the correct value in option 2 with answer 2. Because the
			// roll is 150 or more, the first wrong value goes to option 3 and the second to option
			// 1.
			if (roll < 100) {
				option1 = correct;
				answer = 1;
				if (roll < 50) {
					option2 = firstWrong;
					option3 = secondWrong;
				} else {
					option3 = firstWrong;
					option2 = secondWrong;
				}
			} else if (roll < 200) {
				option2 = correct;
				answer = 2;
				if (roll < 150) {
					option1 = firstWrong;
					option3 = secondWrong;
				} else {
					option3 = firstWrong;
					option1 = secondWrong;
				}
			} else {
				option3 = correct;
				answer = 3;
				if (roll < 250) {
					option2 = firstWrong;
					option1 = secondWrong;
				} else {
					option1 = firstWrong;
					option2 = secondWrong;
				}
			}
		}
		// Any figure room set above is reduced to half the screen height.
		if (figureSpace > 0) {
			figureSpace = height >> 1;
		}
		int row = 0;
		// The series line, when there is one, comes first, so the prompt and the three options
		// move down one row.
		if (sequenceText != null) {
			form.setItem(row++, 1, sequenceText, null, 0);
		}
		form.setItem(row++, 1, prompt, null, 0);
		String line1;
		String line2;
		String line3;
		if (letterQuestion) {
			line1 = "   1: " + letter1;
			line2 = "   2: " + letter2;
			line3 = "   3: " + letter3;
		} else {
			// Options are either text keys looked up with Utils.getString or plain numbers, as
			// textOptions chooses.
			line1 = "   1: " + (textOptions ? Utils.getString(option1) : "" + option1);
			line2 = "   2: " + (textOptions ? Utils.getString(option2) : "" + option2);
			line3 = "   3: " + (textOptions ? Utils.getString(option3) : "" + option3);
		}
		form.setItem(row++, 1, line1, null, 0);
		form.setItem(row++, 1, line2, null, 0);
		form.setItem(row, 1, line3, null, 0);
	}

	/**
	 * Creates questions answered with a single digit, most of them showing a figure.
	 */
	private void buildDigitQuestion(int mode) {
		String prompt = "";
		int roll = random(300);
		inputType = 2;
		switch (mode) {
			case 6: {
				figureSpace = (height * 75) / 100;
				figureOffset = true;
				// The row picks which colour is named and the frame picks the picture. Together
				// they index colorCounts, which gives the digit to press.
				int row = random(3);
				int frame = random(7);
				answer = colorCounts[row][frame];
				figure = new ImageItem(ImageItem.load(327689), false);
				figure.setFrame(frame);
				String template = Utils.getString(206);
				prompt = Utils.format(template, new String[] { Utils.getString(colorNameKeys[row]) });
				break;
			}
			case 7: {
				figureSpace = (height * 75) / 100;
				figureOffset = true;
				int row = random(3);
				int frame = random(6);
				answer = shapeCounts[row][frame];
				figure = new ImageItem(ImageItem.load(327694), false);
				figure.setFrame(frame);
				String template = Utils.getString(210);
				prompt = Utils.format(template, new String[] { Utils.getString(shapeNameKeys[row]) });
				break;
			}
			case 8: {
				// count is 2 or 3. Key 215 gives count - 1, which is 1 or 2. Key 216 gives 2 *
				// count - 2, which is 2 or 4.
				int count = 2 + random(2);
				int textKey;
				if (roll < 150) {
					textKey = 215;
					answer = count - 1;
				} else {
					textKey = 216;
					answer = (count << 1) - 2;
				}
				prompt = Utils.format(Utils.getString(214), new String[] { Utils.getString(textKey), "" + count });
				break;
			}
			case 9: {
				figureSpace = (height * 75) / 100;
				figureOffset = true;
				// The frame and the letter row give the count in the figure. Matches of either
				// case in the prompt and in title text 180 are then added.
				int frame = random(4);
				String upper;
				String lower;
				if (roll < 100) {
					upper = "W";
					lower = "w";
					answer = letterCounts[0][frame];
				} else if (roll < 200) {
					upper = "A";
					lower = "a";
					answer = letterCounts[1][frame];
				} else {
					upper = "O";
					lower = "o";
					answer = letterCounts[2][frame];
				}
				figure = new ImageItem(ImageItem.load(393227), false);
				figure.setFrame(frame);
				prompt = Utils.format(Utils.getString(217), new String[] { upper });
				answer += countMatches(upper, lower, prompt);
				answer += countMatches(upper, lower, Utils.getString(180));
				break;
			}
			case 10: {
				figureSpace = (height * 75) / 100;
				// The first half of dotPictures holds image ids and the second half the digit
				// answer for the same slot. For example, slot 1 shows 327683 and answers 5.
				int slice = random(dotPictures.length >> 1);
				// The answer sits the same distance into the second half as the image id sits in
				// the first half.
				answer = dotPictures[(dotPictures.length >> 1) + slice];
				figure = new ImageItem(ImageItem.load(dotPictures[slice]), false);
				prompt = Utils.getString(218);
				break;
			}
			default:
				break;
		}
		form.setItem(0, 1, prompt, null, 0);
	}

	/**
	 * Creates two-choice questions answered with keys 4 and 6.
	 */
	private void buildTwoChoiceQuestion(int mode) {
		String prompt = "";
		int roll = random(300);
		inputType = 0;
		hasButtons = true;
		switch (mode) {
			case 11:
				answer = 1;
				prompt = Utils.getString(219);
				break;
			case 12: {
				// The word with key 221 is repeated 0 to 2 times.
				int count = random(3);
				int textKey;
				if (roll < 150) {
					textKey = 222;
					// With key 222, an odd count + 1 (count 0 or 2) gives answer 1. With key 223
					// it is the reverse, so count 1 gives answer 1.
					if ((count + 1) % 2 != 0) {
						answer = 1;
					} else {
						answer = 0;
					}
				} else {
					textKey = 223;
					if ((count + 1) % 2 == 0) {
						answer = 1;
					} else {
						answer = 0;
					}
				}
				for (int ix = 0; ix < count; ix++) {
					prompt = prompt + Utils.getString(221) + " ";
				}
				prompt = Utils.format(Utils.getString(220), new String[] { prompt, Utils.getString(textKey) });
				break;
			}
			case 13: {
				figureSpace = (height * 75) / 100;
				int named = random(pictureCodes.length >> 1);
				int shown = random(pictureCodes.length >> 1);
				figure = new ImageItem(ImageItem.load(pictureCodes[(pictureCodes.length >> 1) + shown]), false);
				// The prompt names one slot and the image comes from another slot drawn at random.
				// They match in one draw out of eight, and a match expects key 4.
				if (named == shown) {
					answer = 0;
				} else {
					answer = 1;
				}
				prompt = Utils.format(Utils.getString(224), new String[] { Utils.getString(pictureCodes[named]) });
				break;
			}
			case 14: {
				figureSpace = (height * 75) / 100;
				figureOffset = false;
				forwardsKeys = true;
				int firstAnswer;
				int secondAnswer;
				// The coin decides the background text, the figure and which side is the answer
				// for each prompt. The roll then chooses which of the two prompts is asked.
				if (randomBoolean()) {
					backgroundText = Utils.getString(230) + " ";
					firstAnswer = 0;
					figure = new ImageItem(ImageItem.load(262252), true);
					secondAnswer = 1;
				} else {
					backgroundText = Utils.getString(231) + " ";
					firstAnswer = 1;
					figure = new ImageItem(ImageItem.load(262255), true);
					secondAnswer = 0;
				}
				int textKey;
				if (roll < 150) {
					answer = firstAnswer;
					textKey = 225;
				} else {
					answer = secondAnswer;
					textKey = 226;
				}
				prompt = Utils.getString(textKey);
				break;
			}
			case 16: {
				figureSpace = (height * 75) / 100;
				figureOffset = false;
				showTooltip = true;
				figure = new ImageItem(ImageItem.load(262255), true);
				int textKey;
				if (randomBoolean()) {
					textKey = 230;
					answer = 1;
					tooltipOnRight = false;
				} else {
					textKey = 231;
					answer = 0;
					tooltipOnRight = true;
				}
				// For rolls below 60 the tooltip moves to the other side. Its side then no longer
				// points to the answer, which depends only on the text shown.
				if (roll < 60) {
					tooltipOnRight = !tooltipOnRight;
				}
				tooltipText = Utils.getString(textKey);
				prompt = Utils.getString(229);
				break;
			}
			default:
				break;
		}
		if (figureSpace > 0) {
			figureSpace = height >> 1;
		}
		form.setItem(0, 1, prompt, null, 0);
	}

	/**
	 * Returns the count of characters equal to either of the supplied letters.
	 */
	private static int countMatches(String first, String second, String source) {
		int count = 0;
		// The string is used up one character at a time. An empty source gives 0, and for example
		// "Wow" checked against W and w gives 2.
		while (source.length() > 0) {
			if (source.substring(0, 1).compareTo(first) == 0 || source.substring(0, 1).compareTo(second) == 0) {
				count++;
			}
			source = source.substring(1);
		}
		return count;
	}
}
