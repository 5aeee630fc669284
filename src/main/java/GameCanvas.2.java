import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static int keyReleasedBits = 0;
    private static int busy = 0;
    private static boolean suppressed = false;
    private static long startTime;
    private static long lastFrameTime;
    private static int currentState;
	static int[] stateStack = new int[8];
	static int stackTop = 0;
	private static boolean resumePending = false;
	private static SpriteSheet defaultFont;
	private static int cursorIndex;
	private static int[][] buttonLayout = {
		{26, 27, 28, 29, 17, 10, 30, 31, 32, 33,  5, 11, 3, 3,  0, 0, 0, 0},
		{12, 13, 14, 15, 17, 10, 16, 17, 18, 19,  6, 11, 1, 1,  5,13, 11573077},
	};
    static boolean exitRequested = false;
    private static long elapsedMs;
    private static long frameDeltaMs;
    static int frameCounter2 = 0;
    public static Graphics screenGraphics = null;
	private static boolean dirty = false;
	private static int scrollOffset = 0;
	public static Image background;
	public static Graphics backBuffer;
	public static Graphics savedGraphics;
	public static int transitionFrames = -1;
	private static boolean inputLocked = false;
	private static int[] entryOffsets;
	private static InputStream dataStream;
	private static String[] itemLabels;
	static String[] labels;
	private static String[] hints;
    public static int bestProgress = 0;
	public static int currentProgress;
	public static boolean finished;
	static boolean bonusWon = false;
	private static int keyRepeatTimer = 0;
	private static boolean keyHeld = false;
	private static int cursorY = 0;
	private static byte[] dataA;
	private static byte[] dataB;
	private static byte[] keyBuffer3;
	private static byte[] keyBuffer5;
	private static byte[] keyBuffer6;
	private static byte[] panelPattern;
	private static byte[] keyBuffer7 = new byte[4];
	private static byte[] keyBuffer8 = new byte[4];
	private static byte[] iconBytes = new byte[4];
	private static byte[] keyBuffer10 = new byte[4];
	public static byte difficulty = 1;
	private static int stepCount = 0;
	private static int selectionTotal = 0;
	private static byte gameMode = 0;
	private static int[] historyIds = new int[8];
	private static int historyPos = 0;
	private static byte[] keyBuffer4 = new byte[4];
	private static byte[] keyBuffer12 = new byte[4];
	private static int comboCounter = 0;
	private static int stepIndex = 1;
	private static int lastChoice;
  public static SpriteSheet  textFont = null;
  private static SpriteSheet  fontSmall = null;
  private static SpriteSheet  menuFrame = null;
  private static SpriteSheet  bgImage = null;
  private static SpriteSheet  headerFont = null;
  public static SpriteSheet  frameSprites = null;
  public static SpriteSheet  iconLayer = null;
  private static SpriteSheet  hudLayerL = null;
  private static SpriteSheet  hudLayerM = null;
  private static SpriteSheet  checkIcon = null;
  private static SpriteSheet  hudLayerO = null;
  public static SpriteSheet  iconSheet = null;
  private static SpriteSheet  titleLayer = null;
  private static SpriteSheet  loadingLayerQ = null;
  private static SpriteSheet  loadingLayerR = null;
  static SpriteSheet   activeButton = null;
  private static SpriteSheet  arrowSprite = null;
  private static SpriteSheet  hudLayerT = null;
  private static SpriteSheet  frameImage = null;
  private static SpriteSheet  buttonImage = null;
  private static SpriteSheet  arrowImage = null;
  static SpriteSheet  textFont2 = null;
  private static SpriteSheet  hudLayerX = null;
  private static SpriteSheet  boardSprite = null;
  private static SpriteSheet  frameSprite = null;
  private static SpriteSheet  panelSprite = null;
  private static SpriteSheet  backdropImage = null;
  private static SpriteSheet  fadeSprite = null;
  private static SpriteSheet  highlightImage = null;
  private static SpriteSheet  barSprites = null;
  private static SpriteSheet  hudLayerF = null;
  private static SpriteSheet  badgeImage = null;
  private static SpriteSheet  headerImage = null;
  private static SpriteSheet  emblemImage = null;
  private static SpriteSheet  footerImage = null;
  private static SpriteSheet  hudLayerK = null;
  private static SpriteSheet  cursorSprite = null;
	private static Widget currentSlot = null;
	private static Widget enemyUnit = null;
	public static Widget[] cardSprites = null;
  private static boolean musicOn = true;
  private static byte[] upArrowPattern = new byte[4];
  private static byte[] menuPattern = new byte[4];
  private static byte[] downArrowPattern = new byte[4];
	private static int clickState;
	private static int slideX = 0;
	private static int slideY = 0;
	private static boolean firstEntry = true;
	private static int pageIndex = 0;
	private static String[] pageText = null;
	private static int lastSelected = -1;

	// action: 0 = enter, 1 = update, 2 = paint, 3 = leave
	static void handleState(int state, int action) {
		// painting a newly shown state forces one redraw of the back buffer
		if (action == 2 && currentState != state) {
			transitionFrames = 1;
			currentState = state;
		}
		switch (state) {
			case 0: {
				if (action == 1) {
					try {
						if (background == null) {
							background = Image.createImage(176, 208);
							backBuffer = background.getGraphics();
						}
						loadLibrary("/g");
						titleLayer = loadBundle(null, false, 0, false);
						hudLayerO = loadBundle(null, false, 1, false);
						headerFont = loadBundle(null, false, 2, false);
						headerFont.charMap = readEntry(3, null);

						resetLibrary();
					} catch (Exception ex) {
					}
					clearKeyState();
					handleState(stateStack[stackTop], 3);
					stateStack[stackTop] = 1;
					handleState(1, 0);
				} else if (action == 3) {

				}
				break;
			}
			case 1: {
				if (action == 1) {
					updateProgressBar(10);
					if (isFlagSet(downArrowPattern)) {
						if (elapsedMs - startTime > 3000L && stepIndex >= 10) {
							clearKeyState();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 2;
							handleState(2, 0);
							setByteValue(downArrowPattern, 0);
						}
						stopCurrent();
						switch (stepIndex) {
							case 1:
								initLoading();
								break;
							case 2:
								loadLibrary("/fn");
								textFont = loadBundle(null, false, 0, false);
								textFont.charMap = readEntry(1, null);
								resetLibrary();
								break;
							case 3:
								labels = readStrings("/menu.s");
								hints = readStrings("/playersdata.s");
								break;
							case 4:
								loadLibrary("/menu");
								break;
							case 6:
								menuFrame = loadBundle(null, false, 0, false);
								frameSprites = loadBundle(null, false, 1, false);
								setByteValue(keyBuffer12, 0);
								iconLayer = loadBundle(null, false, 5, false);
								bgImage = loadBundle(null, false, 2, false);
								setByteValue(keyBuffer7, 0);
								hudLayerL = loadBundle(null, false, 3, false);
								iconSheet = loadBundle(null, false, 4, false);

                                ScreenRefs.updateCount = loadBundle(null, false, 6, false);
								defaultFont = loadBundle(null, false, 9, false);
								for (int index = 0; index < defaultFont.frameCount; index++)
									defaultFont.prepareFrame(index, 0, -1, -1);
								break;
							case 7:
								hudLayerM = loadBundle(null, false, 7, false);
								if (musicOn && !Effects.suppressed)
									checkIcon = loadBundle(null, false, 8, false);
								resetLibrary();
								setByteValue(keyBuffer8, 0);
								setByteValue(iconBytes, 1);
								setByteValue(keyBuffer10, 2);
								break;
							case 8:
								activeButton = loadRootSprite();
								loadLibrary("/l");
								loadingLayerR = loadBundle(null, false, 0, false);
								loadingLayerQ = loadBundle(null, false, 1, false);
								resetLibrary();
								break;
						}
						if (stepIndex < 10) stepIndex++;
						System.gc();
					}
				} else if (action == 2) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);

					titleLayer.paintSprite(screenGraphics, 0, 88, 104, 0);
					drawLoadingLabel(158, true);
				} else if (action == 0) {
					startTime = elapsedMs;
					lastChoice = -1;
				} else if (action == 3) {
					titleLayer = null;
					Effects.setEffect(false, 4);
					Loader.load(GloftGOBA.midlet);
					musicOn = Loader.musicEnabled;
					Effects.setEffect(false, 1);
					Effects.setEffect(false, 2);
				}
				break;
			}
			case 2: {
				if (action == 1) {
					if (elapsedMs - lastFrameTime > 8000L) {
						clearKeyState();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 3;
						handleState(3, 0);
					}
				} else if (action == 2) {
                    int labelIndex;
                    String text;
					textFont.setPalette(7);
					SpriteSheet.clipAll(screenGraphics);
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					if (elapsedMs - lastFrameTime > 2000L) {
						if (elapsedMs - lastFrameTime > 5000L)
							labelIndex = 18;
						else
							labelIndex = 17;
						text = labels[labelIndex];
						textFont.drawText(text, textFont.measureText(text, 156, 0), 88, 104, 0, -1, 3, true);
					} else if (elapsedMs - lastFrameTime > 1000L)
						loadingLayerQ.paintSprite(screenGraphics, 0, 88, 104, 0);
					else
						loadingLayerR.paintSprite(screenGraphics, 0, 88, 104, 0);
				} else if (action == 0)
					lastFrameTime = elapsedMs;
				else if (action == 3) {
					loadingLayerR = null;
					loadingLayerQ = null;
				}
				break;
			}
			case 3: {
				if (action == 1)
					handleInput();
				else if (action == 2) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					drawMenuRows(screenGraphics, 0, 76, 176, 112);

					drawLabels(41, -1);
				} else if (action == 0) {
					setMenuRows(8);
				}
				break;
			}
			case 4: {
				if (action == 1) {
					if (isKeyDown(65568)) {
						clearKeyState();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 5;
						handleState(5, 0);
					}
				} else if (action == 2) {
					if (transitionFrames > 0) {
						savedGraphics = screenGraphics;
						screenGraphics = backBuffer;
						activeButton.setPalette(0);
						activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
						fillPattern(screenGraphics, 0, 174, 176, 20, 16777215, 70);
						screenGraphics = savedGraphics;
					}
					screenGraphics.drawImage(background, 0, 0, 0);
					transitionFrames--;
					drawIcon(screenGraphics, 32, 182, 1);
				} else if (action == 0) {
					resetMenuTo(1);
					startSound(0, false);
					Effects.setEffect(false, 3);
				} else {
					startTime = System.currentTimeMillis();
					if (action == 3)
						activeButton.setPalette(1);
				}
				break;
			}
			case 5: {
				if (action == 1)
					handleInput();
				else if (action == 2) {
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(0);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 74, 168, 116);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(0);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 74, 168, 116, 0);
							drawLabels(41, -1);
							screenGraphics = savedGraphics;
						}

						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawMenuRows(screenGraphics, 0, 76, 176, 112);
					}
				} else if (action == 0) {
					resetMenuTo(1);
					setByteValue(downArrowPattern, 0);
					setByteValue(upArrowPattern, 1);
					setByteValue(menuPattern, 0);
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					activeButton.setPalette(0);
				} else if (action == 3)
					activeButton.setPalette(1);
				break;
			}
			case 6: {
				if (action == 1) {
					int result;
					if ((result = MultiTapInput.handleKey()) == 3) {
						if (bonusWon) {
							Effects.setEffect(true, 5);
							clearKeyState();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 12;
							handleState(12, 0);
						} else {
							clearKeyState();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 7;
							handleState(7, 0);
						}
					}
				} else if (action == 2) {
					if (transitionFrames > 0) {
						savedGraphics = screenGraphics;
						screenGraphics = backBuffer;
						activeButton.setPalette(1);
						activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
						drawFramePanel(screenGraphics, 20, 24, 136, 160, 0);
						MultiTapInput.refresh();
						screenGraphics = savedGraphics;
					}

					screenGraphics.drawImage(background, 0, 0, 0);
					transitionFrames--;
					MultiTapInput.closeStream();
				} else if (action == 0) {
					MultiTapInput.state = 0;
					MultiTapInput.commitTimer = 0;
					setByteValue(MultiTapInput.imageData, 4);
				} else if (action == 3) {
				}
				break;
			}
			case 7: {
				if (action == 1) {
					updateProgressBar(11);
					if (isFlagSet(downArrowPattern)) {
						stopCurrent();
						switch (stepIndex) {
							case 1:
								lastSelected = -1;
								if (activeButton == null) {
									try {
										activeButton = loadRootSprite();
									} catch (Exception ex) {
									}
								}
								difficulty = 1;
								itemLabels = readStrings("/strings.s");
								stepIndex++;
								break;
							case 2: {
								loadLibrary("/fn");
								textFont2 = loadBundle(null, false, 2, false);
								textFont2.charMap = readEntry(3, null);
								hudLayerX = loadBundle(null, false, 4, false);
								hudLayerX.charMap = textFont2.charMap;
								fontSmall = loadBundle(null, false, 5, false);
								fontSmall.charMap = textFont.charMap;
								resetLibrary();
								stepIndex++;
								break;
							}
							case 3: {
								loadLibrary("/ig2");
								fadeSprite = loadBundle(null, false, 1, false);
								currentSlot = new Widget();
								currentSlot.kind = 0;
								currentSlot.mainImage = loadBundle(null, false, 0, false);
								currentSlot.framePattern = new byte[4];
								setByteValue(currentSlot.framePattern, 0);
								enemyUnit = new Widget();
								setByteValue(currentSlot.actionPattern, 7);
								resetLibrary();
								stepIndex++;
								break;
							}
							case 4: {
								loadLibrary("/ig");
								arrowSprite = loadBundle(null, false, 2, false);
								frameImage = loadBundle(null, false, 0, false);
								hudLayerT = loadBundle(null, false, 1, false);
								boardSprite = loadBundle(null, false, 4, false);
								frameSprite = loadBundle(null, false, 5, false);
								backdropImage = loadBundle(null, false, 3, false);
								stepIndex++;
								resetLibrary();
								break;
							}
							case 5: {
								loadLibrary("/ig3");
								buttonImage = loadBundle(null, false, 0, false);
								setByteValue(keyBuffer3 = new byte[4], 0);
								setByteValue(keyBuffer4, 0);
								arrowImage = loadBundle(null, false, 1, false);
								dataA = new byte[4];
								dataB = new byte[4];
								highlightImage = loadBundle(null, false, 4, false);
								barSprites = loadBundle(null, false, 5, false);
								hudLayerF = loadBundle(null, false, 2, false);
								setByteValue(keyBuffer5 = new byte[4], 0);
								keyBuffer6 = new byte[4];
								badgeImage = loadBundle(null, false, 6, false);
								cursorSprite = loadBundleRaw(null, false, 3, false, false);
								resetLibrary();
								stepIndex++;
								break;
							}
							case 6: {
								cardSprites = new Widget[4];
								cardSprites[0] = new Widget();
								cardSprites[1] = new Widget();
								cardSprites[2] = new Widget();
								cardSprites[3] = new Widget();
								stepIndex++;
								break;
							}
							case 7: {
								loadLibrary("/ig4");
								emblemImage = loadBundle(null, false, 0, false);
								hudLayerK = loadBundle(null, false, 2, false);
								stepIndex++;
								break;
							}
							case 8: {
								headerImage = loadBundle(null, false, 1, false);
								footerImage = loadBundleRaw(null, false, 3, false, false);

								stepIndex++;
								break;
							}
							case 9: {
								if (bonusWon)
									for (int slot = 0; slot < 3; slot++)
										setupCharacter(slot, lookupStringInt(currentProgress, slot));
								else {
									// pick three distinct random characters, not all from the same half
									int placed = 0;
									while (placed < 3) {
										for (int target = placed;;) {
											int candidate = Formation.randomBelow(16);
											int taken = 0;
											for (int other = 0; other < target; other++) {
												if (cardSprites[other].anchorY == candidate) {
													taken = 1;
													break;
												}
											}
											if (taken == 0) {

												if (target == 2) {
													if (cardSprites[0].anchorY < 8 && cardSprites[1].anchorY < 8) {
														candidate = 8 + candidate % 8;
													} else if (cardSprites[0].anchorY >= 8 && cardSprites[1].anchorY >= 8) {
														candidate %= 8;
													}
												}
												setupCharacter(target, candidate);
												placed++;
												break;
											}
										}
									}
								}

								cardSprites[3].titleText = MultiTapInput.confirmedText;
								cardSprites[3].subtitleText = "";
								cardSprites[3].mainImage = null;
								cardSprites[3].frameCounter = 10;
								cardSprites[3].selectedIndex = 10;
								stepIndex++;
								break;
							}
							case 10: {
								panelPattern = new byte[4];
								panelSprite = loadBundle(null, false, 4, false);
								resetLibrary();
								stepIndex++;
								break;
							}
							case 11: {
								stepIndex++;
								break;
							}
						}
						System.gc();
						if (stepIndex > 11) {
							clearKeyState();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 8;
							handleState(8, 0);
						}
					}
				} else if (action == 2) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					drawLoadingLabel(104, false);
				} else if (action == 0) {
					stepIndex = 1;
					stopCurrent();
					initSounds();
					stepCount = 0;
					lastChoice = -1;
				} else if (action == 3) {
					setByteValue(downArrowPattern, 0);
				}
				break;
			}
			case 8: {
				if (action == 1) {
					advanceCellIndex(frameSprites, keyBuffer12, true);
					if (isKeyDown(196640)) {
						comboCounter++;
						System.currentTimeMillis();
						if (comboCounter == 4) {
							clearKeyState();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 9;
							handleState(9, 0);
						}
					}
				} else if (action == 2) {
					if (transitionFrames > 0) {
						savedGraphics = screenGraphics;
						screenGraphics = backBuffer;
						activeButton.setPalette(1);
						activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
						drawLabelAt(54);
						for (int slot = 0; slot < 3; slot++) {
							int rowY = 16 + slot * 55;
							int cardY = rowY + 3;
							screenGraphics.setClip(16, cardY + 3, 51, 48);
							fillPattern(screenGraphics, 15, cardY, 53, 51, 16777215, 100);
							cardSprites[slot].drawIcon(screenGraphics, 7, cardY + 4, 20, true);
							screenGraphics.setClip(0, 0, 176, 208);
							frameSprites.paintSprite(screenGraphics, 27, 15, cardY, 0);
							textFont.setPalette(6);
							rowY++;
							drawFramePanel(screenGraphics, 70, rowY + 2, 103, 52, 0);
							textFont.drawTextAt(screenGraphics, labels[56], 79, rowY + 10, 4);
							textFont.drawTextAt(screenGraphics, labels[59], 79, rowY + 9 + 20, 4);
							textFont.setPalette(0);
							drawPanel(screenGraphics, 79, rowY + 9 + 9, 86, false, true);
							textFont.drawTextAt(screenGraphics, cardSprites[slot].titleText, 79, rowY + 10 + 10, 4);
							drawPanel(screenGraphics, 79, rowY + 10 + 27, 86, false, true);
							textFont.drawTextAt(screenGraphics, cardSprites[slot].subtitleText, 79, rowY + 9 + 30, 4);
						}
						drawLabels(46, -1);
						screenGraphics = savedGraphics;
					}
					screenGraphics.drawImage(background, 0, 0, 0);
					transitionFrames--;
					drawIcon(screenGraphics, 32, 186, 1);
				} else if (action == 0) {
					comboCounter = 3;

					startSound(7, true);
				} else if (action == 3) {
					textFont.setPalette(0);
					activeButton = null;
				}
				break;
			}
			case 9: {
				if (action == 1) {
					setState(historyIds[1 * historyPos], 1);
					setState(historyIds[1 * historyPos], 2);
					if (advancePattern(1) || advancePattern(2)) {
						if (bonusWon) {
							updateStage(stepCount);
						}
						clearKeyState();
						setState(historyIds[historyPos], 3);
						historyIds[1 * historyPos] = 0x19;
						setState(0x19, 0);
					}
				} else if (action == 2) {
				} else if (action == 0) {
					historyPos = 0;
					historyIds[historyPos] = 0x0;
					setState(0x0, 0);
					clearKeyState();
					setState(historyIds[historyPos], 3);
					historyIds[historyPos] = 0x0;
					setState(0x0, 0);
				} else if (action == 3) {
				}
				break;
			}
			case 10: {
				if (action == 1)
					handleBack(false);
				else if (action == 2)
					drawScreen();
				else if (action == 0)
					splitTextPages(23);
				else if (action == 3)
					pageText = null;
				break;
			}
			case 11: {
				if (action == 1)
					handleBack(false);
				else if (action == 2)
					drawScreen();
				else if (action == 0) {
					pageIndex = 0;
					splitTextPages(22);
				} else if (action == 3)
					pageText = null;
				break;
			}
			case 12: {
				if (action == 1) {
					handleInput();
					currentProgress = clickState;
					if (keyRepeatTimer > 0)
						keyRepeatTimer--;
					if (isKeyDown(196640) && clickState > bestProgress && keyRepeatTimer <= 0)
						keyRepeatTimer = 0x10;
					else if (isKeyDown(49412))
						keyRepeatTimer = 0;

					if (advancePattern(0)) {
						bestProgress = 10;
					}
				} else if (action == 2) {
					String text;
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 10, 168, 168);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);

							drawFramePanel(screenGraphics, 4, 10, 168, 168, 0);
							screenGraphics.setClip(14, 20, 176, 208);
							iconSheet.paintSprite(screenGraphics, 55, 14, 19, 0);
							screenGraphics.setClip(0, 0, 176, 208);
							iconSheet.paintSprite(screenGraphics, 56, 14, 152, 0);
							drawLabels(46, 45);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						SpriteSheet.clipAll(screenGraphics);
						textFont.setPalette(3);
						if (clickState > bestProgress && keyRepeatTimer > 0) {
							text = labels[91];
							textFont.drawText(text, textFont.measureText(text, 140, 0), 88, 162, 0, -1, 3, false);
						} else {
							text = labels[78 + clickState];
							textFont.drawText(text, textFont.measureText(text, 140, 0), 88, 162, 0, -1, 3, false);
						}
						drawMenuRows(screenGraphics, 0, 40, 176, 108);
					}
				} else if (action == 0) {
					finished = false;
					currentProgress = bestProgress;
					if (currentProgress >= 11) {
						currentProgress = 10;
					}
					resetMenuTo(6);
					clickState = currentProgress;
					setByteValue(downArrowPattern, 0);
					setByteValue(upArrowPattern, 1);
					setByteValue(menuPattern, 0);

					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					slideX = 0;
					slideY = 0;
				}
				break;
			}
			case 13: {
				if (action == 1) {
					if (isKeyDown(65568)) {
						clearKeyState();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 12;
						handleState(12, 0);
						initSounds();
					}
				} else if (action == 2) {
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 48, 168, 112);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 48, 168, 112, 0);
							textFont.setPalette(3);
							textFont.drawTextAt(screenGraphics, labels[89], 88, 104, 3);

							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						textFont.setPalette(2);
						if (frameCounter2 % 6 >= 3) {
							textFont.drawTextAt(screenGraphics, labels[92], 88, 134, 3);
						}
					}
				} else if (action == 0) {
					if (finished && currentProgress == bestProgress) {
						bestProgress++;
					}
					if (bestProgress >= 10) bestProgress = 10;
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}

					firstEntry = true;
					slideX = 0;
					slideY = 0;
					Effects.setEffect(true, 1);
				} else if (action == 3) {
				}
				break;
			}
			case 14: {
				if (action == 1)
					handleInput();
				else if (action == 2) {
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 38, 168, 132);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 38, 168, 132, 0);
							drawLabels(41, -1);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawMenuRows(screenGraphics, 0, 40, 176, 128);
					}
				} else if (action == 0) {
					resetMenuTo(7);
					clickState = 1;
					setByteValue(downArrowPattern, 0);
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}

					}
					firstEntry = true;
					slideX = 0;
					slideY = 0;
				} else if (action == 3) {
				}
				break;
			}
			case 15: {
				if (action == 1) {
					if (isKeyDown(196640)) {
						initSounds();
						clearKeyState();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 5;
						handleState(5, 0);
						startSound(0, false);
					}
				} else if (action == 2) {
					final boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 48, 168, 112);
						if (isSlideDone()) transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 48, 168, 112, 0);
							drawLabels(41, -1);
							textFont.setPalette(3);
							final String string = labels[110];
							textFont.drawText(string, textFont.measureText(string, 148, 0), 88, 104, 0, -1, 3, false);

							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
					}
				} else if (action == 0) {
					setByteValue(downArrowPattern, 0);
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					slideX = 0;
					slideY = 0;
					clickState = 1;
				} else if (action == 3) {
				}
				break;
			}
			case 16: {
				if (action == 1) {
					if (isKeyDown(65568)) {
						clearKeyState();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 12;
						handleState(12, 0);
						initSounds();
					}
				} else if (action == 2) {
					final boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}

						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 48, 168, 112);
						if (isSlideDone()) transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 48, 168, 112, 0);
							textFont.setPalette(3);
							textFont.drawTextAt(screenGraphics, labels[102], 88, 104, 3);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						textFont.setPalette(2);
						if (frameCounter2 % 6 >= 3) {
							textFont.drawTextAt(screenGraphics, labels[92], 88, 134, 3);
						}
					}
				} else if (action == 0) {
					if (finished && currentProgress == bestProgress) {
						bestProgress++;
					}
					if (bestProgress >= 10) bestProgress = 10;
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					slideX = 0;
					slideY = 0;
					Effects.setEffect(true, 1);
				} else if (action == 3) {
				}
				break;
			}
			case 17: {
				if (action == 1) {
					handleInput();
				} else if (action == 2) {
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 74, 168, 116);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintSprite(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 74, 168, 116, 0);
							drawLabels(41, -1);
							screenGraphics = savedGraphics;

						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawMenuRows(screenGraphics, 0, 76, 176, 112);
					}
				} else if (action == 0) {
					resetMenuTo(9);
					setByteValue(downArrowPattern, 0);
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					slideX = 0;
					slideY = 0;
					clickState = 1;
				} else if (action == 3) {
				}
				break;
			}
			case 18: {
				if (action == 1) {
					ScreenRefs.openScreen();
				} else if (action == 2) {
					ScreenRefs.closeScreen();
				} else if (action == 0) {
					ScreenRefs.resetScreen();
				} else if (action == 3) {
				}
				break;
			}
			case 19: {
				if (action == 1) {
					ScreenRefs.pauseScreen();
				} else if (action == 2) {
					ScreenRefs.resumeScreen();
				} else if (action == 0) {
					ScreenRefs.updateScreen();
				} else if (action == 3) {
				}
				break;
			}
			case 20: {
				if (action == 1) {
					ScreenRefs.showHint();
				} else if (action == 2) {
					ScreenRefs.hideHint();
				} else if (action == 0) {
					ScreenRefs.clearHint();
				} else if (action == 3) {
				}
				break;
			}
			case 21: {
				if (action == 1) {
					int keyIndex = 0;
					if (isKeyDown(1))
						keyIndex = 1;
					else if (isKeyDown(2))
						keyIndex = 2;
					else if (isKeyDown(4))
						keyIndex = 3;
					else if (isKeyDown(8))
						keyIndex = 4;
					else if (isKeyDown(16))
						keyIndex = 5;
					else if (isKeyDown(32))
						keyIndex = 6;
					else if (isKeyDown(64))
						keyIndex = 7;
					else if (isKeyDown(128))
						keyIndex = 8;
					else if (isKeyDown(256))
						keyIndex = 9;
					else if (isKeyDown(512))
						keyIndex = 10;
					else if (isKeyDown(16384))
						keyIndex = 21;
					else if (isKeyDown(32768))
						keyIndex = 32;
					else if (isKeyDown(4096))
						keyIndex = 23;
					else if (isKeyDown(8192))
						keyIndex = 24;
					else if (isKeyDown(262144))
						keyIndex = 26;
					else if (isKeyDown(196640))
						keyIndex = 25;
					if (Loader.isAllowed(keyIndex)) {
						clearKeyState();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 5;
						handleState(5, 0);
						startSound(0, false);
					}
				} else if (action == 2) {

					Loader.draw(screenGraphics);
				} else if (action == 0) {
					Effects.suppressed = true;
					Effects.setEffect(true, 4);
					Loader.setPrompt(labels[29]);
				} else if (action == 3) {
				}
				break;
			}
		}
	}

}
