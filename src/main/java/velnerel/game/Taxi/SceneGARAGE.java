/*
 * Runs the garage screen of the taxi game, where the player repairs the car, buys and equips
 * packages and single parts, and buys cash items. A three-tab menu opens one panel at a time. Each
 * panel adds a bottom button list whose images are pre-rendered into bitmaps in the control's
 * init, and button releases call back into this class to move between views. The nShot field
 * records the current view and drives both the back button and what draw paints. Purchases change
 * the shared SaveData stats and are saved at once; eqPak and selPak hold stat totals so the panel
 * can preview a change before it is bought, and market billing advances one step per draw call
 * through nCashStat.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.MarketBilling;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlScrollMenu;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.LoadScript;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.Wipi_Ranking;

/**
 * Scene whose view is held in nShot: the init methods set it to 1 for repair, 2 for tune
 * categories, 3 for the cash shop, 4 for a package list and 5 for a part list, and clearTuneMenu
 * sets it back to 0.
 */
public class SceneGARAGE extends Scene {

	Bitmap bg[] = new Bitmap[2];
	/**
	 * Index 1 and 2 are the frames behind base and focused list buttons, 5 the equipped mark, 7
	 * the level lock, 6 the focus backdrop of grid slots, 4 the left panel and 0 an overlay drawn
	 * over the taxi.
	 */
	Bitmap img[] = new Bitmap[14];
	/**
	 * Up to four overlays drawn on the taxi, loaded by taxiDress from the equipped parts; a null
	 * entry means that slot has nothing equipped.
	 */
	Bitmap imgDress[] = new Bitmap[4];
	/**
	 * Static and loaded lazily by either drawCarInfo on first use; close does not recycle it, so a
	 * later garage scene reuses the same bitmaps.
	 */
	static Bitmap imgInfo[] = new Bitmap[6];
	Bitmap imgLv;
	Timer timer[] = new Timer[2];
	CtrlMenu upMenu;
	CtrlMenu itemList;
	CtrlMenu tune;
	CtrlButton ctrlBuyButton;
	Ctrl text;
	/**
	 * Parts in the six slots of the category being tuned, rebuilt from SaveData.eqItem by
	 * addPackageMenu; categories 1 and 2 fill only five slots and leave index 5 null.
	 */
	Part eqItem[] = new Part[6];
	Part[] item;
	Package[] pak;
	/**
	 * Candidate package: the tapped package in a package list, or in a part list a scratch package
	 * holding the totals eqPak would have after the slot's part is swapped.
	 */
	Package selPak;
	/**
	 * Totals of what is equipped in the open category; the buy handlers subtract it from the new
	 * totals so only the change reaches SaveData.
	 */
	Package eqPak;
	Part selItem;
	/**
	 * Snapshot of selItem taken when a cash purchase starts; its speed field is reused to hold the
	 * cash script row so billing in draw still knows it.
	 */
	Part cashItem;
	Bitmap imgTune;
	boolean bClose = false;
	int subIdx;
	/**
	 * Open category 0 to 3; category 3 has a slot grid of parts and no package list.
	 */
	int packCtgIdx;
	/**
	 * Global part type: category bases 0, 6, 11 and 16 plus the slot. SaveData.eqItem and buyItem
	 * index it plus 3 because indexes 0 to 2 hold the package choice of categories 0 to 2. While
	 * the cash view is open it holds the cash row instead.
	 */
	int itemType;
	int[] reparePrice = new int[4];
	LoadScript ls;
	/**
	 * Billing state stepped by draw: 0 idle, 1 start, 2 waiting for the charge, 10 grant the
	 * reward.
	 */
	int nCashStat = 0;
	Wipi_Ranking rank;

	/**
	 * Loads images first because addUpMenu and taxiDress run at the end and the list builders draw
	 * from img.
	 */
	SceneGARAGE() {
		m.cSequence = Scene.GARAGE;

		for (int i = 0; i < img.length; i++) {
			// Index 10 comes from another folder; 0 and 5 switch to the imgen folder unless
			// def.bKr is set; every other index is img/grg/e<i>.
			if (i == 10) img[i] = G.loadPng("img/ta/e2");
			else if (i == 5 || i == 0) {
				if (velnerel.lib.def.bKr) {
					img[i] = G.loadPng("img/grg/e" + i);
				} else {
					img[i] = G.loadPng("imgen/grg/e" + i);
				}
			} else {
				img[i] = G.loadPng("img/grg/e" + i);
			}
		}
		imgLv = G.loadPng("img/ui/m11");
		bg[0] = G.loadImg("img/grg/bg.jpg");
		bg[1] = G.loadPng("img/grg/taxi");

		timer[0] = new Timer(5);
		Sound.playbg(1);

		// Back button: from a part list it returns to the tune categories when tuning category 3
		// and otherwise reopens that category's package list; from a package list it returns to
		// the tune categories; from repair, tune or cash it drops the panel and rebuilds the tabs;
		// with nothing open it leaves for the previous scene.
		ctrl.add(new CtrlButton(MainViewT.w - 130, 0, 130, 76) {
			@Override
			public void init() {
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					if (nShot == 5) {
						if (packCtgIdx == 3) {
							clearTuneMenu();
							initTune();
						} else addPackageMenu(packCtgIdx);
					} else if (nShot == 4) {
						clearTuneMenu();
						initTune();
					} else if (nShot != 0) {
						clearTuneMenu();
						addUpMenu();
					} else MainViewT.nextScene(MainViewT.preScene);
				}
			}
		});

		// No panel is opened here, so the screen starts with only the tabs, the taxi and the stat
		// panel.
		addUpMenu();
		taxiDress();
		Sound.playbg(2);
	}

	@Override
	public void close() {
		G.recycle(img);
		G.recycle(bg);
		G.recycle(imgDress);
		imgLv.recycle();

		removeCtrl(itemList);
		removeCtrl(tune);
		removeCtrl(ctrlBuyButton);
		removeCtrl(text);
	}

	/**
	 * Recreates the three tabs (repair, tune, cash); removing the old menu first keeps a single
	 * copy when the back button rebuilds it.
	 */
	void addUpMenu() {
		removeCtrl(upMenu);
		ctrl.add(upMenu = new CtrlMenu(172, 0, 456, 71, 3, 1) {
			@Override
			public void init() {
				bLock = true;
				for (int i = 0; i < 3; i++) {
					if (velnerel.lib.def.bKr) {
						getButton(i).setFocusImage("img/grg/ub" + i + ".png");
					} else {
						getButton(i).setFocusImage("imgen/grg/ub" + i + ".png");
					}
				}
				alignButton();
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					// The repair and cash tabs do nothing when their view is already open; the
					// tune tab rebuilds the category list unless a package or part list (mode 4 or
					// 5) is open.
					if (nVal == 0) {
						if (nShot != 1) {
							initRepare();
							nShot = 1;
						}
					} else if (nVal == 1) {
						if (nShot < 4) {
							clearTuneMenu();
							initTune();
							nShot = 2;
						}
					} else if (nVal == 2) {
						if (nShot != 3) {
							initCashMenu();
							nShot = 3;
						}
					}
				}
			}
		});
	}

	/**
	 * Reads SaveData.eqItem 20 to 23, the equipped parts of types 17 to 20 in category 3, stored
	 * as row plus one with 0 for none; e.g. a stored 2 at index 21 loads img/grg/p1_1.
	 */
	void taxiDress() {
		for (int i = 0; i < 4; i++) {
			if (SaveData.eqItem[20 + i] > 0) {
				imgDress[i] = G.loadPng("img/grg/p" + i + "_" + (SaveData.eqItem[20 + i] - 1));
			} else {
				imgDress[i] = null;
			}
		}
	}

	/**
	 * Paints the stat panel with no preview: level, three rating bars, three capacity bars with
	 * their current fill, speed and gold. Rating bars span (value-20)*116/200 pixels, so 20 draws
	 * nothing and 220 fills 116; capacity bars use max*121/2000000 (1000000 for boost), so a
	 * maxHull of 2000000 fills 121.
	 */
	static void drawCarInfo(G g) {
		if (imgInfo[0] == null) {
			for (int i = 0; i < imgInfo.length; i++) {
				imgInfo[i] = G.loadPng("img/grg/u" + i);
			}
		}
		g.drawImage(imgInfo[0], MainViewT.w - 8, 100, def.R);
		SaveData.lvNum.drawNumber(g, SaveData.level, MainViewT.w - 169, 111, def.R);

		int val;
		for (int i = 0; i < 3; i++) {
			if (i == 0) val = SaveData.acc;
			else if (i == 1) val = SaveData.brake;
			else val = SaveData.grip;
			g.setClip(MainViewT.w - 149, 154 + i * 18, (val - 20) * 116 / 200, 19);
			g.drawImage(imgInfo[1], MainViewT.w - 149, 154 + i * 18, 0);
		}

		for (int i = 0; i < 3; i++) {
			if (i == 0) val = SaveData.maxHull * 121 / 2000000;
			else if (i == 1) val = SaveData.maxFuel * 121 / 2000000;
			else val = SaveData.maxBoost * 121 / 1000000;
			g.setClip(MainViewT.w - 151, 230 + i * 18, val, 20);
			// The image is right-anchored at the clip's right edge, so it slides in from the left
			// as the value grows.
			g.drawImage(imgInfo[3], MainViewT.w - 151 + val, 230 + i * 18, def.R);
		}

		for (int i = 0; i < 3; i++) {
			if (i == 0) val = SaveData.hull * 121 / 2000000;
			else if (i == 1) val = SaveData.fuel * 121 / 2000000;
			else val = SaveData.boost * 121 / 1000000;
			// The current fill is drawn over the maximum bar, which shows through where the tank
			// is not full.
			g.setClip(MainViewT.w - 151, 229 + i * 18, val, 20);
			g.drawImage(imgInfo[2], MainViewT.w - 151, 230 + i * 18, 0);
		}

		g.resetClip();
		SaveData.snum.drawNumber(g, SaveData.speed, MainViewT.w - 58, 120, def.R);
		SaveData.drawGold(g, MainViewT.w - 212, 294);
	}

	/**
	 * Same panel as the static version, but previews candidate it in place of eqPak; draw passes
	 * selPak, and a null candidate draws the plain panel.
	 */
	void drawCarInfo(G g, Part it) {
		if (imgInfo[0] == null) {
			for (int i = 0; i < imgInfo.length; i++) {
				imgInfo[i] = G.loadPng("img/grg/u" + i);
			}
		}
		g.drawImage(imgInfo[0], MainViewT.w - 8, 100, def.R);
		SaveData.lvNum.drawNumber(g, SaveData.level, MainViewT.w - 169, 111, def.R);

		int val;
		for (int i = 0; i < 3; i++) {
			int org;
			if (i == 0) {
				org = SaveData.acc;
				val = SaveData.acc;
			} else if (i == 1) {
				org = SaveData.brake;
				val = SaveData.brake;
			} else {
				org = SaveData.grip;
				val = SaveData.grip;
			}
			// Preview rating is current minus eqPak plus the candidate. A gain draws imgInfo[4] to
			// the new width under the base bar at the old width; a loss draws imgInfo[5] to the
			// old width with the base bar cut to the new width, so the difference shows in the
			// second image either way.
			if (it != null) {
				if (eqPak != null) {
					if (i == 0) val -= eqPak.acc;
					else if (i == 1) val -= eqPak.brake;
					else val -= eqPak.grip;
				}
				if (i == 0) val += it.acc;
				else if (i == 1) val += it.brake;
				else val += it.grip;
				if (val > org) {
					g.setClip(MainViewT.w - 149, 154 + i * 18, (val - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[4], MainViewT.w - 149, 154 + i * 18, 0);
					g.setClip(MainViewT.w - 149, 154 + i * 18, (org - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, 154 + i * 18, 0);
				} else {
					g.setClip(MainViewT.w - 149, 154 + i * 18, (org - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[5], MainViewT.w - 149, 154 + i * 18, 0);
					g.setClip(MainViewT.w - 149, 154 + i * 18, (val - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, 154 + i * 18, 0);
				}
			} else {
				g.setClip(MainViewT.w - 149, 154 + i * 18, (val - 20) * 116 / 200, 19);
				g.drawImage(imgInfo[1], MainViewT.w - 149, 154 + i * 18, 0);
			}
		}

		for (int i = 0; i < 3; i++) {
			if (it != null) {
				// max*200/2000000 equals max/10000, the package unit that the buy handlers
				// multiply by 10000, and boost reaches the same unit through *100/1000000. After
				// the swap the units become pixels by *117/200 (117/100 for boost): e.g. maxHull
				// 1000000 is 100 units, with eqPak.hull 10 and it.hull 30 that is 120, drawn 70 px
				// wide.
				if (i == 0) val = SaveData.maxHull * 200 / 2000000;
				else if (i == 1) val = SaveData.maxFuel * 200 / 2000000;
				else val = SaveData.maxBoost * 100 / 1000000;
				if (eqPak != null) {
					if (i == 0) val -= eqPak.hull;
					else if (i == 1) val -= eqPak.fuel;
					else val -= eqPak.nos;
				}
				if (i == 0) val = (val + it.hull) * 117 / 200;
				else if (i == 1) val = (val + it.fuel) * 117 / 200;
				else val = (val + it.nos) * 117 / 100;
			} else {
				if (i == 0) val = SaveData.maxHull * 117 / 2000000;
				else if (i == 1) val = SaveData.maxFuel * 117 / 2000000;
				else val = SaveData.maxBoost * 117 / 1000000;
			}
			g.setClip(MainViewT.w - 151, 230 + i * 18, val, 20);
			g.drawImage(imgInfo[3], MainViewT.w - 151 + val, 230 + i * 18, def.R);
		}

		// Current fill levels are not previewed, only the maxima and ratings.
		for (int i = 0; i < 3; i++) {
			if (i == 0) val = SaveData.hull * 117 / 2000000;
			else if (i == 1) val = SaveData.fuel * 117 / 2000000;
			else val = SaveData.boost * 117 / 1000000;
			g.setClip(MainViewT.w - 151, 229 + i * 18, val, 20);
			g.drawImage(imgInfo[2], MainViewT.w - 151, 230 + i * 18, 0);
		}

		g.resetClip();
		// Speed shows the same swap: base speed plus the candidate minus eqPak.
		val = SaveData.speed;
		if (it != null) {
			val += it.speed;
			if (eqPak != null) val -= eqPak.speed;
		}
		SaveData.snum.drawNumber(g, val, MainViewT.w - 58, 120, def.R);
		SaveData.drawGold(g, MainViewT.w - 212, 294);
	}

	/**
	 * Tears down the lower panel and forgets package and part selection; because it sets nShot to
	 * 0, each caller sets its own mode afterwards.
	 */
	void clearTuneMenu() {
		removeCtrl(itemList);
		removeCtrl(tune);
		removeCtrl(ctrlBuyButton);
		removeCtrl(text);

		nShot = 0;
		eqPak = selPak = null;
		pak = null;
		item = null;
	}

	/**
	 * Repair panel with four buttons: fuel, hull, boost and all. Prices are worked out in the
	 * list's init from what is missing, and after any purchase initRepare runs again so the bought
	 * price drops to 0 and the total is redrawn.
	 */
	void initRepare() {
		clearTuneMenu();
		nShot = 1;

		ctrl.add(itemList = new CtrlMenu(20, MainViewT.h - 131, MainViewT.w - 30, 131, 4, 1) {
			@Override
			public void init() {
				// Fuel and boost cost 1 gold per 1000 missing; hull cost grows with level, e.g.
				// 100000 missing hull at level 1 costs 100000*10/10000 = 100. Button 3 is the sum
				// of the three rounded prices.
				reparePrice[0] = (SaveData.maxFuel - SaveData.fuel) / 1000;
				reparePrice[1] = (SaveData.maxHull - SaveData.hull) * (SaveData.level + 9) / 10000;
				reparePrice[2] = (SaveData.maxBoost - SaveData.boost) / 1000;
				reparePrice[3] = reparePrice[0] + reparePrice[1] + reparePrice[2];

				for (int i = 0; i < 4; i++) {
					Bitmap tempImg;
					Bitmap[] tempbfImg = new Bitmap[2];

					tempbfImg[0] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444);
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					if (velnerel.lib.def.bKr) {
						tempImg = G.loadPng("img/grg/i" + i);
					} else {
						tempImg = G.loadPng("imgen/grg/i" + i);
					}

					tg.drawImage(img[1], 0, 0, 0);
					tg.drawImage(img[3], 27, 90, 0);
					tg.drawImage(tempImg, 88, 55, def.CENTER);
					SaveData.drawGold(tg, reparePrice[i], 120, 90);
					getButton(i).setBaseImage(tempbfImg[0]);

					tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444));
					tg.drawImage(img[2], 0, 0, 0);
					tg.drawImage(img[3], 27, 90, 0);
					tg.drawImage(tempImg, 88, 55, def.CENTER);
					SaveData.drawGold(tg, reparePrice[i], 120, 90);
					getButton(i).setFocusImage(tempbfImg[1]);
				}
				alignButton();
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					switch (nVal) {
						case 0:
							// Gold must exceed the price strictly, so a price equal to the whole
							// balance is refused with the var10 popup.
							if (reparePrice[0] < SaveData.getGold()) {
								SaveData.addGold(-reparePrice[0]);
								SaveData.fuel = SaveData.maxFuel;
								// Both saves persist the refill and the lowered gold before the
								// panel is rebuilt.
								SaveData.saveCar();
								SaveData.saveUserData();
								initRepare();
							} else {
								ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var10)) {
								});
							}
							break;
						case 1:
							if (reparePrice[1] < SaveData.getGold()) {
								SaveData.addGold(-reparePrice[1]);
								SaveData.hull = SaveData.maxHull;
								SaveData.saveCar();
								SaveData.saveUserData();
								initRepare();
							} else {
								ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var10)) {
								});
							}
							break;
						case 2:
							if (reparePrice[2] < SaveData.getGold()) {
								SaveData.addGold(-reparePrice[2]);
								SaveData.boost = SaveData.maxBoost;
								SaveData.saveCar();
								SaveData.saveUserData();
								initRepare();
							} else {
								ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var10)) {
								});
							}
							break;
						case 3:
							if (reparePrice[3] < SaveData.getGold()) {
								SaveData.addGold(-reparePrice[3]);
								SaveData.hull = SaveData.maxHull;
								SaveData.fuel = SaveData.maxFuel;
								SaveData.boost = SaveData.maxBoost;
								SaveData.saveCar();
								SaveData.saveUserData();
								initRepare();
							} else {
								ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var10)) {
								});
							}
							break;
					}
				}
			}
		});
	}

	/**
	 * Buys the cash row shown by setCashMenu: selItem holds that row and itemType its index, which
	 * is copied into cashItem.speed so the grant and the menu refresh can find the row again.
	 */
	void buyCashItem() {
		cashItem = new Part();
		cashItem.mPrice = selItem.mPrice;
		cashItem.name = selItem.name;
		cashItem.price = selItem.price;
		cashItem.text = selItem.text;
		cashItem.acc = selItem.acc;
		cashItem.brake = selItem.brake;
		cashItem.speed = itemType;

		// A positive mPrice is paid in velnerel at once; otherwise market billing starts, stepped
		// by nCashStat in draw.
		if (cashItem.mPrice > 0) {
			if (SaveData.getVelnerel() >= cashItem.mPrice) {
				SaveData.addVelnerel(-cashItem.mPrice);
				// Negative acc marks a timed item with index -(acc+1), so -1 is item 0 and -3 item
				// 2, and brake is its time. Otherwise acc is gold and brake velnerel granted.
				if (cashItem.acc < 0) {
					SaveData.setItemTime(-(cashItem.acc + 1), cashItem.brake);
				} else {
					SaveData.addGold(cashItem.acc);
					SaveData.addVelnerel(cashItem.brake);
				}
				Sound.play(13, false);
				SaveData.saveUserData();
				// setCashMenu reloads the row, recreating the description and buy button after the
				// balance change.
				setCashMenu(cashItem.speed);
				cashItem = null;
			} else {
				setCashMenu(cashItem.speed);
				ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var10)) {
				});
			}
		} else {
			nCashStat = 1;
		}
	}

	/**
	 * Shows cash row idx: reads its record into selItem, skipping the icon name, then recreates
	 * the buy button and description box.
	 */
	void setCashMenu(int idx) {
		itemType = idx;
		removeCtrl(text);
		removeCtrl(ctrlBuyButton);

		ls = new LoadScript("cash");
		// Fields are read in the order they are stored in the record, so reading one field more or
		// less shifts every later value.
		ls.goOffset(idx);
		selItem.name = ls.getVString();
		ls.getVString(); // icon name
		selItem.mPrice = ls.getInt();
		selItem.price = ls.getInt();
		selItem.text = ls.getVString();
		selItem.acc = ls.getInt();
		selItem.brake = ls.getInt();

		ctrl.add(ctrlBuyButton = new CtrlButton() {
			@Override
			public void init() {
				setPos(480, 306);
				setBaseImage("img/grg/buy.png");
				setFocusImage("img/grg/buy1.png");
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					buyCashItem();
				}
			}
		});
		ctrl.add(text = new CtrlTextBox(333, 114, 226, 144, selItem.text));
	}

	/**
	 * Cash view: one scroll button per script record, each showing icon, shadowed name and price.
	 * ls is closed once the list is added, and row 0 is selected and shown through setCashMenu.
	 */
	void initCashMenu() {
		clearTuneMenu();
		nShot = 3;
		ls = new LoadScript("cash");
		ctrl.add(itemList = new CtrlScrollMenu(0, MainViewT.h - 131, MainViewT.w, 131, ls.length, false) {
			@Override
			public void init() {
				// selItem serves as a scratch record while each button is rendered; setCashMenu
				// then overwrites it with row 0.
				if (selItem == null) selItem = new Part();
				Bitmap tempImg;
				Bitmap[] tempbfImg = new Bitmap[2];
				for (int i = 0; i < ls.length; i++) {
					ls.goOffset(i);
					tempbfImg[0] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444);
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					selItem.name = ls.getVString();
					tg.setFontSize(18);
					tg.setFontColor(0x0);
					tempImg = G.loadPng("img/grg/item/" + ls.getVString());
					selItem.price = ls.getInt();
					selItem.mPrice = ls.getInt();
					selItem.text = ls.getVString();
					selItem.acc = ls.getInt();
					selItem.brake = ls.getInt();
					tg.drawImage(img[1], 0, 0, 0);
					tg.drawImage(tempImg, 88, 55, def.CENTER);
					// The name is drawn in black 2 px down and right, then in white on top, as a
					// shadow.
					tg.drawString(selItem.name, 86, 92, def.CENTER);
					tg.setFontColor(0xffffffff);
					tg.drawString(selItem.name, 84, 90, def.CENTER);
					// A positive price is shown as gold; otherwise mPrice is shown as a money
					// price, as a number plus a suffix when def.bKr is set, else as mPrice/100 "."
					// mPrice%100 followed by the value string, e.g. 199 shows 1.99.
					if (selItem.price > 0) {
						tg.drawImage(img[8], 27, 60, 0);
						SaveData.drawGold(tg, selItem.price, 120, 60);
					} else {
						tg.drawImage(img[9], 27, 60, 0);
						if (velnerel.lib.def.bKr) {
							SaveData.drawGold(tg, selItem.mPrice, 120, 60);
							tg.drawString("\uc6d0", 120, 60, 0);
						} else {
							tg.drawString((selItem.mPrice / 100) + "." + (selItem.mPrice % 100) + G.mC.getString(R.string.value), 140, 60, def.R);
						}
					}
					getButton(i).setBaseImage(tempbfImg[0]);

					tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444));
					tg.drawImage(img[2], 0, 0, 0);
					tg.drawImage(tempImg, 88, 55, def.CENTER);
					tg.setFontColor(0x0);
					tg.drawString(selItem.name, 86, 92, def.CENTER);
					tg.setFontColor(0xffffffff);
					tg.drawString(selItem.name, 84, 90, def.CENTER);
					if (selItem.price > 0) {
						tg.drawImage(img[8], 27, 60, 0);
						SaveData.drawGold(tg, selItem.price, 120, 60);
					} else {
						tg.drawImage(img[9], 27, 60, 0);
						if (velnerel.lib.def.bKr) {
							SaveData.drawGold(tg, selItem.mPrice, 120, 60);
							tg.drawString("\uc6d0", 120, 60, 0);
						} else {
							tg.drawString((selItem.mPrice / 100) + "." + (selItem.mPrice % 100) + G.mC.getString(R.string.value), 140, 60, def.R);
						}
					}
					getButton(i).setFocusImage(tempbfImg[1]);
				}
				alignButton();
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					setCashMenu(nVal);
				}
			}
		});
		ls.close();
		itemList.setSelect(0);
		setCashMenu(0);
	}

	/**
	 * Tune categories: four buttons, the first three for package categories and the last for the
	 * parts category 3; a release opens addPackageMenu with that index. Only itemList is replaced,
	 * so callers clear other controls first.
	 */
	void initTune() {
		if (itemList != null) removeCtrl(itemList);
		nShot = 2;

		ctrl.add(itemList = new CtrlMenu(20, MainViewT.h - 131, MainViewT.w - 30, 131, 4, 1) {
			@Override
			public void init() {
				for (int i = 0; i < 4; i++) {
					String str;
					if (i == 0) str = "img/grg/item/e0";
					else if (i == 1) str = "img/grg/item/u0";
					else if (i == 2) str = "img/grg/item/d0";
					else str = "img/grg/item/c0";

					String strName = G.mC.getString(2131034115 + i);
					Bitmap tempImg = G.loadPng(str);
					Bitmap[] tempbfImg = new Bitmap[2];

					tempbfImg[0] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444);
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					tg.setFontColor(0xffffffff);
					tg.setFontSize(18);
					tg.drawImage(img[1], 0, 0, 0);
					// The first three icons are drawn at half size with a category badge
					// img[11+i]; the last is drawn full size.
					if (i < 3) {
						tg.drawImageScale(tempImg, 88, 55, 0.5f, 0.5f, def.CENTER);
						tg.drawImage(img[11 + i], 9, 9, 0);
					} else {
						tg.drawImage(tempImg, 88, 55, def.CENTER);
					}
					tg.drawString(strName, 88, 98, def.CENTER);
					getButton(i).setBaseImage(tempbfImg[0]);

					tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444));
					tg.drawImage(img[2], 0, 0, 0);
					if (i < 3) {
						tg.drawImageScale(tempImg, 88, 55, 0.5f, 0.5f, def.CENTER);
						tg.drawImage(img[11 + i], 9, 9, 0);
					} else {
						tg.drawImage(tempImg, 88, 55, def.CENTER);
					}
					tg.drawString(strName, 88, 98, def.CENTER);
					getButton(i).setFocusImage(tempbfImg[1]);
				}
				alignButton();
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					addPackageMenu(nVal);
				}
			}
		});
	}

	/**
	 * Part list for slot t of the open category: maps the slot to itemType, builds one button per
	 * part of that type, redraws the slot's grid button and selects a row so the preview and buy
	 * button exist. eqPak must be set and tune must exist, since selectItem and the grid redraw
	 * read them.
	 */
	void addItemMenu(int t) {
		if (itemList != null) removeCtrl(itemList);
		nShot = 5;

		subIdx = t;
		// Bases 0, 6, 11 and 16 follow slot counts 6, 5, 5 and 6; e.g. slot 2 of category 1 is
		// itemType 8, whose save index is 11.
		if (packCtgIdx == 0) {
			itemType = t;
		} else if (packCtgIdx == 1) {
			itemType = t + 6;
		} else if (packCtgIdx == 2) {
			itemType = t + 11;
		} else {
			itemType = t + 16;
		}
		pak = null;
		// Scratch package for the preview totals; selectItem fills it from eqPak.
		selPak = new Package(3, 0);

		item = new Part[Part.getItemTypeNum(itemType)];
		ctrl.add(itemList = new CtrlScrollMenu(0, MainViewT.h - 131, MainViewT.w, 131, item.length, false) {
			@Override
			public void init() {
				for (int i = 0; i < item.length; i++) {
					item[i] = new Part(itemType, i);

					Bitmap[] tempbfImg = new Bitmap[2];
					tempbfImg[0] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_8888);
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					tg.setFontSize(18);
					tg.setFontColor(0xffffffff);
					tg.drawImage(img[1], 0, 0, 0);
					tg.drawImage(item[i].icon, 88, 55, def.CENTER);
					tg.drawString(item[i].name, 88, 96, def.CENTER);

					// Equipped shows a mark; unbought shows its gold or velnerel price or, above
					// the player level, a level lock. Bought but unequipped shows neither.
					if (SaveData.eqItem[itemType + 3] == i + 1) {
						tg.drawImage(img[5], 27, 35, 0);
					} else if (SaveData.buyItem[itemType + 3][i] == 0) {
						if (item[i].level <= SaveData.level) {
							if (item[i].price > 0) {
								tg.drawImage(img[3], 27, 60, 0);
								SaveData.drawGold(tg, item[i].price, 120, 60);
							} else {
								tg.drawImage(img[8], 27, 60, 0);
								SaveData.drawGold(tg, item[i].mPrice, 120, 60);
							}
						} else {
							tg.drawImage(img[7], 86, 50, def.CENTER);
							SaveData.lvNum.drawNumber(tg, item[i].level, 90, 60, def.R);
							tg.drawImage(imgLv, 91, 59, 0);
						}
					}
					getButton(i).setBaseImage(tempbfImg[0]);

					tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444));
					tg.drawImage(img[2], 0, 0, 0);
					tg.drawImage(item[i].icon, 88, 55, def.CENTER);
					tg.drawString(item[i].name, 88, 96, def.CENTER);

					if (SaveData.eqItem[itemType + 3] == i + 1) {
						tg.drawImage(img[5], 27, 35, 0);
					} else if (SaveData.buyItem[itemType + 3][i] == 0) {
						if (item[i].level <= SaveData.level) {
							if (item[i].price > 0) {
								tg.drawImage(img[3], 27, 60, 0);
								SaveData.drawGold(tg, item[i].price, 120, 60);
							} else {
								tg.drawImage(img[8], 27, 60, 0);
								SaveData.drawGold(tg, item[i].mPrice, 120, 60);
							}
						} else {
							tg.drawImage(img[7], 86, 50, def.CENTER);
							SaveData.lvNum.drawNumber(tg, item[i].level, 90, 60, def.R);
							tg.drawImage(imgLv, 91, 59, 0);
						}
					}
					getButton(i).setFocusImage(tempbfImg[1]);
				}
				alignButton();
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					selectItem(nVal);
				}
			}
		});

		// Redraws this slot's grid button from eqItem, so after equipping the grid shows the new
		// part without being rebuilt.
		Bitmap[] tempbfImg = new Bitmap[2];

		tempbfImg[0] = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
		Gcanvas tg = new Gcanvas(tempbfImg[0]);
		if (eqItem[subIdx] != null) {
			tg.drawImageScale(eqItem[subIdx].icon, 35, 35, 0.6f, 0.6f, def.CENTER);
		}
		tune.getButton(subIdx).setBaseImage(tempbfImg[0]);

		tempbfImg[1] = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
		Gcanvas tg1 = new Gcanvas(tempbfImg[1]);
		tg1.drawImage(img[6], 35, 35, def.CENTER);
		if (eqItem[subIdx] != null) {
			tg1.drawImageScale(eqItem[subIdx].icon, 35, 35, 0.6f, 0.6f, def.CENTER);
		}
		tune.getButton(subIdx).setFocusImage(tempbfImg[1]);

		// SaveData stores the equipped row plus one, 0 meaning none, so the equipped part is
		// preselected when there is one and row 0 otherwise.
		if (SaveData.eqItem[itemType + 3] > 0) {
			itemList.setSelect(SaveData.eqItem[itemType + 3] - 1);
			selectItem(SaveData.eqItem[itemType + 3] - 1);
		} else {
			itemList.setSelect(0);
			selectItem(0);
		}
	}

	/**
	 * True when the selected row is already owned or its gold or velnerel price is affordable.
	 * The row comes from itemList.select, not tem, and nShot picks the part or package ownership
	 * table.
	 */
	boolean isBuyable(Part tem) {
		boolean bBuyable = false;
		if (nShot == 5) {
			bBuyable = SaveData.buyItem[itemType + 3][itemList.select] != 0;
			if (!bBuyable) {
				// The gold price is tried first and mPrice against velnerel second; a row with
				// both prices at 0 is never buyable unless owned.
				if ((tem.price > 0 && tem.price <= SaveData.getGold()) || (tem.mPrice > 0 && tem.mPrice <= SaveData.getVelnerel())) {
					bBuyable = true;
				}
			}
		} else {
			bBuyable = SaveData.buyItem[packCtgIdx][itemList.select] != 0;
			if (!bBuyable) {
				if ((tem.price > 0 && tem.price <= SaveData.getGold()) || (tem.mPrice > 0 && tem.mPrice <= SaveData.getVelnerel())) {
					bBuyable = true;
				}
			}
		}
		return bBuyable;
	}

	/**
	 * Makes part idx the candidate: selPak becomes eqPak with the slot's current part taken out
	 * and part idx put in, so drawCarInfo previews the swap. E.g. eqPak.acc 10, equipped part acc
	 * 4 and new part acc 7 give selPak.acc 13.
	 */
	void selectItem(int idx) {
		selPak.speed = eqPak.speed;
		selPak.acc = eqPak.acc;
		selPak.grip = eqPak.grip;
		selPak.brake = eqPak.brake;
		selPak.hull = eqPak.hull;
		selPak.fuel = eqPak.fuel;
		selPak.nos = eqPak.nos;

		selItem = item[idx];
		removeCtrl(text);
		removeCtrl(ctrlBuyButton);

		ctrl.add(text = new CtrlTextBox(333, 114, 226, 144, selItem.text));
		if (eqItem[subIdx] != null) {
			selPak.speed -= eqItem[subIdx].speed;
			selPak.acc -= eqItem[subIdx].acc;
			selPak.grip -= eqItem[subIdx].grip;
			selPak.brake -= eqItem[subIdx].brake;
			selPak.hull -= eqItem[subIdx].hull;
			selPak.fuel -= eqItem[subIdx].fuel;
			selPak.nos -= eqItem[subIdx].nos;
		}

		selPak.speed += selItem.speed;
		selPak.acc += selItem.acc;
		selPak.grip += selItem.grip;
		selPak.brake += selItem.brake;
		selPak.hull += selItem.hull;
		selPak.fuel += selItem.fuel;
		selPak.nos += selItem.nos;

		ctrl.add(ctrlBuyButton = new CtrlButton() {
			@Override
			public void init() {
				setPos(480, 306);
				// Shows Buy when the row is not owned and Set when it is.
				if (SaveData.buyItem[itemType + 3][itemList.select] == 0) {
					setBaseImage("img/grg/buy.png");
					setFocusImage("img/grg/buy1.png");
				} else {
					setBaseImage("img/grg/set.png");
					setFocusImage("img/grg/set1.png");
				}
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				if (nType == def.RELEASE) {
					// Level is checked before funds; the var5 and var10 popups report which check
					// refused.
					if (selItem.level > SaveData.level) {
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var5)) {
						});
					} else if (isBuyable(selItem)) {
						eqItem[subIdx] = new Part(itemType, itemList.select);
						if (SaveData.buyItem[itemType + 3][itemList.select] == 0) {
							// Charged only on first purchase, in gold when the price is positive
							// and in velnerel otherwise; equipping an owned part is free.
							if (selItem.price > 0) {
								SaveData.addGold(-selItem.price);
							} else {
								SaveData.addVelnerel(-selItem.mPrice);
							}
							SaveData.buyItem[itemType + 3][itemList.select] = 1;
						}
						SaveData.eqItem[itemType + 3] = (byte) (itemList.select + 1);
						// Only the difference between new and old totals is applied, capacities at
						// 10000 per unit, and current hull, fuel and boost are cut to any lowered
						// maximum. eqPak then takes the new totals so a later swap is measured
						// from them.
						SaveData.speed += selPak.speed - eqPak.speed;
						SaveData.acc += selPak.acc - eqPak.acc;
						SaveData.grip += selPak.grip - eqPak.grip;
						SaveData.brake += selPak.brake - eqPak.brake;
						SaveData.maxHull += (selPak.hull - eqPak.hull) * 10000;
						SaveData.maxFuel += (selPak.fuel - eqPak.fuel) * 10000;
						SaveData.maxBoost += (selPak.nos - eqPak.nos) * 10000;
						if (SaveData.hull > SaveData.maxHull) SaveData.hull = SaveData.maxHull;
						if (SaveData.fuel > SaveData.maxFuel) SaveData.fuel = SaveData.maxFuel;
						if (SaveData.boost > SaveData.maxBoost) SaveData.boost = SaveData.maxBoost;
						eqPak.speed = selPak.speed;
						eqPak.acc = selPak.acc;
						eqPak.grip = selPak.grip;
						eqPak.brake = selPak.brake;
						eqPak.fuel = selPak.fuel;
						eqPak.hull = selPak.hull;
						eqPak.nos = selPak.nos;
						// taxiDress reloads the overlays because category 3 parts change the
						// taxi's look; the list is rebuilt last so the badges show the new owned
						// and equipped state.
						taxiDress();
						SaveData.saveCar();
						SaveData.saveUserData();
						MainView.cq.checkClear(0x3, itemType + 3, itemList.select);
						addItemMenu(subIdx);
					} else {
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var10)) {
						});
					}
				}
			}
		});
	}

	/**
	 * Opens category idx: category 3 goes straight to a six-slot grid of equipped parts with eqPak
	 * summed from them, and other categories show a package list with the equipped package, or row
	 * 0, selected. The category background imgTune is loaded on each call.
	 */
	void addPackageMenu(int idx) {
		packCtgIdx = idx;

		removeCtrl(itemList);
		removeCtrl(ctrlBuyButton);
		removeCtrl(tune);
		tune = null;
		nShot = 4;

		if (velnerel.lib.def.bKr) {
			imgTune = G.loadPng("img/grg/bg" + idx);
		} else {
			imgTune = G.loadPng("imgen/grg/bg" + idx);
		}

		if (idx == 3) {
			// Category 3 has no package to buy, so eqPak is a fresh Package summing the equipped
			// parts of types 16 to 21 (save indexes 19 to 24).
			eqPak = new Package(3, 0);

			for (int i = 0; i < 6; i++) {
				eqItem[i] = null;
				if (SaveData.eqItem[19 + i] > 0) eqItem[i] = new Part(16 + i, SaveData.eqItem[19 + i] - 1);
			}
			for (int i = 0; i < eqItem.length; i++) {
				if (eqItem[i] != null) {
					eqPak.speed += eqItem[i].speed;
					eqPak.acc += eqItem[i].acc;
					eqPak.grip += eqItem[i].grip;
					eqPak.brake += eqItem[i].brake;
					eqPak.hull += eqItem[i].hull;
					eqPak.fuel += eqItem[i].fuel;
					eqPak.nos += eqItem[i].nos;
					// The slot icons kept in the package are not drawn by this grid, which reads
					// eqItem directly.
					eqPak.img[i] = eqItem[i].icon;
				}
			}

			ctrl.add(tune = new CtrlMenu(29, 107, 282, 194, 3, 2) {
				@Override
				public void init() {
					for (int i = 0; i < 6; i++) {
						Bitmap[] tempbfImg = new Bitmap[2];
						tempbfImg[0] = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
						Gcanvas tg = new Gcanvas(tempbfImg[0]);
						if (eqItem[i] != null) {
							tg.drawImageScale(eqItem[i].icon, 35, 35, 0.6f, 0.6f, def.CENTER);
						}

						getButton(i).setBaseImage(tempbfImg[0]);

						tempbfImg[1] = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
						Gcanvas tg1 = new Gcanvas(tempbfImg[1]);
						tg1.drawImage(img[6], 35, 35, def.CENTER);
						if (eqItem[i] != null) {
							tg1.drawImageScale(eqItem[i].icon, 35, 35, 0.6f, 0.6f, def.CENTER);
						}

						getButton(i).setFocusImage(tempbfImg[1]);
					}
					if (packCtgIdx == 1 || packCtgIdx == 2) {
						getButton(5).bHide = true;
					}
					alignButton();
				}

				@Override
				public void ctrlEvent(int nType, int nVal) {
					if (nType == def.RELEASE) {
						addItemMenu(nVal);
					}
				}
			});
			// Slot 0 is focused and its part list opened at once.
			tune.setSelect(0);

			addItemMenu(0);
		} else {
			pak = new Package[Package.getItemTypeNum(idx)];
			ctrl.add(itemList = new CtrlScrollMenu(0, MainViewT.h - 131, MainViewT.w, 131, pak.length, false) {
				@Override
				public void init() {
					for (int i = 0; i < pak.length; i++) {
						pak[i] = new Package(packCtgIdx, i);

						Bitmap[] tempbfImg = new Bitmap[2];
						tempbfImg[0] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444);
						Gcanvas tg = new Gcanvas(tempbfImg[0]);
						tg.setFontSize(18);
						tg.setFontColor(0xffffffff);
						tg.drawImage(img[1], 0, 0, 0);
						tg.drawImageScale(pak[i].icon, 88, 50, 0.5f, 0.5f, def.CENTER);
						tg.drawString(pak[i].name, 88, 96, def.CENTER);

						// Same badges as the part list: equipped mark, else for an unowned package
						// its price or, above the player's level, the level lock.
						if (SaveData.eqItem[packCtgIdx] == i + 1) {
							tg.drawImage(img[5], 27, 35, 0);
						} else if (SaveData.buyItem[packCtgIdx][i] == 0) {
							if (pak[i].level <= SaveData.level) {
								if (pak[i].price > 0) {
									tg.drawImage(img[3], 27, 60, 0);
									SaveData.drawGold(tg, pak[i].price, 120, 60);
								} else {
									tg.drawImage(img[8], 27, 60, 0);
									SaveData.drawGold(tg, pak[i].mPrice, 120, 60);
								}
							} else {
								tg.drawImage(img[7], 86, 50, def.CENTER);
								SaveData.lvNum.drawNumber(tg, pak[i].level, 90, 60, def.R);
								tg.drawImage(imgLv, 91, 59, 0);
							}
						}
						getButton(i).setBaseImage(tempbfImg[0]);

						tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(173, 119, Bitmap.Config.ARGB_4444));
						tg.drawImage(img[2], 0, 0, 0);
						tg.drawImageScale(pak[i].icon, 88, 50, 0.5f, 0.5f, def.CENTER);
						tg.drawString(pak[i].name, 88, 96, def.CENTER);
						if (SaveData.eqItem[packCtgIdx] == i + 1) {
							tg.drawImage(img[5], 27, 35, 0);
						} else if (SaveData.buyItem[packCtgIdx][i] == 0) {
							if (pak[i].level <= SaveData.level) {
								if (pak[i].price > 0) {
									tg.drawImage(img[3], 27, 60, 0);
									SaveData.drawGold(tg, pak[i].price, 120, 60);
								} else {
									tg.drawImage(img[8], 27, 60, 0);
									SaveData.drawGold(tg, pak[i].mPrice, 120, 60);
								}
							} else {
								tg.drawImage(img[7], 86, 50, def.CENTER);
								SaveData.lvNum.drawNumber(tg, pak[i].level, 90, 60, def.R);
								tg.drawImage(imgLv, 91, 59, 0);
							}
						}
						getButton(i).setFocusImage(tempbfImg[1]);
						// A type 1 package adds the stats of the parts equipped in this category's
						// slots to its own values and keeps their icons for selectPak's grid.
						// Categories 1 and 2 have five slots, so eqItem[5] is cleared.
						if (pak[i].type == 1) {
							switch (packCtgIdx) {
								case 0:
									for (int j = 0; j < 6; j++) {
										eqItem[j] = null;
										if (SaveData.eqItem[3 + j] > 0) eqItem[j] = new Part(j, SaveData.eqItem[3 + j] - 1);
									}
									break;
								case 1:
									for (int j = 0; j < 5; j++) {
										eqItem[j] = null;
										if (SaveData.eqItem[9 + j] > 0) eqItem[j] = new Part(6 + j, SaveData.eqItem[9 + j] - 1);
									}
									eqItem[5] = null;
									break;
								case 2:
									for (int j = 0; j < 5; j++) {
										eqItem[j] = null;
										if (SaveData.eqItem[14 + j] > 0) eqItem[j] = new Part(11 + j, SaveData.eqItem[14 + j] - 1);
									}
									eqItem[5] = null;
									break;
							}

							for (int j = 0; j < eqItem.length; j++) {
								if (eqItem[j] != null) {
									pak[i].speed += eqItem[j].speed;
									pak[i].acc += eqItem[j].acc;
									pak[i].grip += eqItem[j].grip;
									pak[i].brake += eqItem[j].brake;
									pak[i].hull += eqItem[j].hull;
									pak[i].fuel += eqItem[j].fuel;
									pak[i].nos += eqItem[j].nos;
									pak[i].img[j] = eqItem[j].icon;
								}
							}
						}
					}
					alignButton();
				}

				@Override
				public void ctrlEvent(int nType, int nVal) {
					if (nType == def.RELEASE) {
						selectPak(nVal);
					}
				}
			});

			if (packCtgIdx < 3) {
				if (SaveData.eqItem[packCtgIdx] > 0) {
					// eqPak is the equipped package object from pak itself, which lets the buy
					// handler recognise a tap on it. With none equipped eqPak is not set here and
					// row 0 is shown.
					eqPak = pak[SaveData.eqItem[packCtgIdx] - 1];
					itemList.setSelect(SaveData.eqItem[packCtgIdx] - 1);
					selectPak(SaveData.eqItem[packCtgIdx] - 1);
				} else {
					selectPak(0);
				}
			}
		}
	}

	/**
	 * Makes package idx the candidate: description, a slot grid when it is type 1, and a Buy or
	 * Set button. The grid opens part lists only when the equipped package is also type 1,
	 * otherwise it shows the var0 popup.
	 */
	void selectPak(int idx) {
		selPak = pak[idx];
		removeCtrl(text);
		removeCtrl(ctrlBuyButton);

		ctrl.add(text = new CtrlTextBox(333, 114, 226, 144, selPak.text));
		removeCtrl(tune);
		tune = null;

		if (selPak.type == 1) {
			ctrl.add(tune = new CtrlMenu(29, 107, 282, 194, 3, 2) {
				@Override
				public void init() {
					for (int i = 0; i < 6; i++) {
						Bitmap[] tempbfImg = new Bitmap[2];
						tempbfImg[0] = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
						Gcanvas tg = new Gcanvas(tempbfImg[0]);
						if (selPak.img[i] != null) {
							tg.drawImageScale(selPak.img[i], 35, 35, 0.6f, 0.6f, def.CENTER);
						}

						getButton(i).setBaseImage(tempbfImg[0]);

						tempbfImg[1] = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
						Gcanvas tg1 = new Gcanvas(tempbfImg[1]);
						tg1.drawImage(img[6], 35, 35, def.CENTER);
						if (selPak.img[i] != null) {
							tg1.drawImageScale(selPak.img[i], 35, 35, 0.6f, 0.6f, def.CENTER);
						}
						getButton(i).setFocusImage(tempbfImg[1]);
					}
					if (packCtgIdx == 1 || packCtgIdx == 2) {
						getButton(5).bHide = true;
					}
					alignButton();
				}

				@Override
				public void ctrlEvent(int nType, int nVal) {
					if (nType == def.RELEASE) {
						if (eqPak != null && eqPak.type == 1) {
							addItemMenu(nVal);
						} else {
							ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var0)) {
							});
						}
					}
				}
			});
		}
		ctrl.add(ctrlBuyButton = new CtrlButton() {
			@Override
			public void init() {
				setPos(480, 306);
				if (SaveData.buyItem[packCtgIdx][itemList.select] == 0) {
					setBaseImage("img/grg/buy.png");
					setFocusImage("img/grg/buy1.png");
				} else {
					setBaseImage("img/grg/set.png");
					setFocusImage("img/grg/set1.png");
				}
			}

			@Override
			public void ctrlEvent(int nType, int nVal) {
				// A release on the package already equipped does nothing, since eqPak and selPak
				// are then the same object.
				if (nType == def.RELEASE) if (eqPak != selPak) {
					if (selPak.level > SaveData.level) {
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var5)) {
						});
					} else if (isBuyable(selPak)) {
						if (SaveData.buyItem[packCtgIdx][itemList.select] == 0) {
							if (selPak.price > 0) SaveData.addGold(-selPak.price);
							else SaveData.addVelnerel(-selPak.mPrice);
							SaveData.buyItem[packCtgIdx][itemList.select] = 1;
						}
						SaveData.eqItem[packCtgIdx] = (byte) (itemList.select + 1);
						// Unlike a part swap, the old package's whole totals are removed and the
						// new ones added; the null check covers a category with no package
						// equipped.
						if (eqPak != null) {
							SaveData.speed -= eqPak.speed;
							SaveData.acc -= eqPak.acc;
							SaveData.grip -= eqPak.grip;
							SaveData.brake -= eqPak.brake;
							SaveData.maxHull -= eqPak.hull * 10000;
							SaveData.maxFuel -= eqPak.fuel * 10000;
							SaveData.maxBoost -= eqPak.nos * 10000;
						}
						SaveData.speed += selPak.speed;
						SaveData.acc += selPak.acc;
						SaveData.grip += selPak.grip;
						SaveData.brake += selPak.brake;
						SaveData.maxHull += selPak.hull * 10000;
						SaveData.maxFuel += selPak.fuel * 10000;
						SaveData.maxBoost += selPak.nos * 10000;
						if (SaveData.hull > SaveData.maxHull) SaveData.hull = SaveData.maxHull;
						if (SaveData.fuel > SaveData.maxFuel) SaveData.fuel = SaveData.maxFuel;
						if (SaveData.boost > SaveData.maxBoost) SaveData.boost = SaveData.maxBoost;
						SaveData.saveCar();
						SaveData.saveUserData();
						// The list is rebuilt before checkClear, so itemList.select there comes
						// from the new list, which addPackageMenu set to the row just equipped.
						addPackageMenu(packCtgIdx);
						MainView.cq.checkClear(0x3, packCtgIdx, itemList.select);
					} else {
						ctrl.add(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var10)) {
						});
					}
				}
			}
		});
	}

	/**
	 * Paints background, taxi with overlays, the front overlay, the stat panel previewing selPak,
	 * and a left panel chosen by nShot. It also advances market billing one step per call and
	 * releases the ranking connection once billing is idle.
	 */
	@Override
	public void draw(G g) {
		g.drawImage(bg[0], 0, 0, 0);
		int px = MainViewT.hw - 100;
		int py = MainViewT.hh - 125;
		int ppx, ppy;
		g.drawImage(bg[1], px, py, 0);
		// Each of the four overlays has a fixed offset from the taxi image's corner, which is
		// placed 100 and 125 px left and up of the screen centre.
		for (int i = 0; i < 4; i++) {
			if (imgDress[i] != null) {
				if (i == 0) {
					ppx = px + 49;
					ppy = py + 81;
				} else if (i == 1) {
					ppx = px + 189;
					ppy = py + 35;
				} else if (i == 2) {
					ppx = px + 20;
					ppy = py + 132;
				} else {
					ppx = px + 183;
					ppy = py + 129;
				}
				g.drawImage(imgDress[i], ppx, ppy, 0);
			}
		}

		g.drawImage(img[0], 0, 0, 0);

		drawCarInfo(g, selPak);
		if (nShot > 3) {
			g.drawImage(img[4], 10, 100, 0);
			// With a slot grid showing, the category background sits behind it; otherwise the
			// candidate package's icon fills the panel.
			if (tune != null) {
				g.drawImage(imgTune, 169, 223, def.CENTER);
			} else if (selPak != null) {
				g.drawImage(selPak.icon, 169, 223, def.CENTER);
			}
		} else if (nShot == 3) {
			g.drawImage(img[4], 10, 100, 0);
			g.setFontSize(22);
			g.drawString(G.getString(R.string.cash), 150, 120, def.CENTER);
			g.setFontColor(0xffffffff);
			g.setFontSize(18);
			// Timed items store an expiry in minutes since the epoch, so gt is minutes left, shown
			// as days above 1440, hours above 60, else minutes; e.g. 3000 shows 2 days and 90
			// shows 1 hour.
			long time = System.currentTimeMillis() / 1000 / 60;
			for (int i = 0; i < 4; i++) {
				if (SaveData.cashItem[i] == 0) {
					g.setFontColor(0xff999999);
				} else {
					// While timed item 2 is active, fuel is set to maximum on every frame of this
					// view, and item 1 does the same for hull.
					if (i == 2) SaveData.fuel = SaveData.maxFuel;
					else if (i == 1) SaveData.hull = SaveData.maxHull;

					g.setFontColor(0xffffffff);
				}
				g.drawString(G.getString(2131034122 + i), 20, 150 + i * 30, 0);
				if (SaveData.cashItem[i] > 0) {
					int gt = (int) (SaveData.cashItem[i] - time);
					if (gt > 1440) {
						g.drawString(gt / 1440 + G.getString(R.string.leftday), 140, 150 + i * 30, 0);
					} else if (gt > 60) {
						g.drawString(gt / 60 + G.getString(R.string.lefthour), 140, 150 + i * 30, 0);
					} else {
						g.drawString(gt + G.getString(R.string.leftmin), 140, 150 + i * 30, 0);
					}
				}
			}
		}

		// Billing steps: 1 sends the row to MarketBilling and moves to 2; 2 waits until the
		// purchase is done and charged, then registers it with Wipi_Ranking and moves to 10; 10
		// grants the reward as buyCashItem does and returns to 0. While the check fails the state
		// stays at 2.
		if (nCashStat > 0) {
			switch (nCashStat) {
				case 1:
					MarketBilling.setPrice(cashItem.speed);
					nCashStat = 2;
					break;
				case 2:
					if (MarketBilling.isDone() && MarketBilling.checkCharge()) {
						rank = new Wipi_Ranking();
						rank.cashReg(SaveData.id, MarketBilling.PID[cashItem.speed], cashItem.price);
						nCashStat = 10;
					}
					break;
				case 10:
					nCashStat = 0;
					if (cashItem.acc < 0) {
						SaveData.setItemTime(-(cashItem.acc + 1), cashItem.brake);
					} else {
						SaveData.addGold(cashItem.acc);
						SaveData.addVelnerel(cashItem.brake);
					}
					Sound.play(13, false);
					SaveData.saveUserData();
					setCashMenu(cashItem.speed);
					cashItem = null;
					break;
			}
		} else if (rank != null) {
			switch (rank.fState) {
				case -1:
				case 4:
					rank.disconnect();
					rank = null;
					break;
			}
		}
	}

	@Override
	public void touch(int event, int x, int y) {
	}
}
