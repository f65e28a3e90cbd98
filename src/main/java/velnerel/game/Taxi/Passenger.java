/*
 * A pedestrian on the street map that either walks along tiles of value 5 or stands still calling
 * for a taxi. The constructor and setState choose its state, facing and animation. draw moves a
 * walker on each unpaused frame and turns it through changeDir. It returns true when the stopped
 * car reaches a caller or when the figure has left the screen. The static map must be set before
 * any passenger is built.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class Passenger extends POS{

	public static Traffic map;

	public static final int WALK =0;
	public static final int CALL =1;
	int callType=0;
	public static Image [] callImg = new Image[2];

	public boolean draw(G g,boolean bPause) {

		if(bPause){  img.pause(); }

		if(!bPause){
			// 사람 이동
			switch (dir) {
				case 0:
					y -= speed*map.itv;
					sx=x/Map.SIZESEG;
					sy=y/Map.SIZESEG;
					// Moving up, the turn check runs once the figure is past the middle of its
					// tile and the tile ahead isn't 5; the other cases mirror this for right, down
					// and left.
					if(y % Map.SIZESEG < Map.SIZESEG >> 1 && map.getTileBase(0,sx, sy - 1) != 5) {
						changeDir();
					}

					break;
				case 1:
					x += speed*map.itv;
					sx=x/Map.SIZESEG;
					sy=y/Map.SIZESEG;
					if(x % Map.SIZESEG > Map.SIZESEG >> 1 && map.getTileBase(0, sx + 1, sy) != 5) changeDir();
					break;
				case 2:
					y += speed*map.itv;
					sx=x/Map.SIZESEG;
					sy=y/Map.SIZESEG;
					if(y % Map.SIZESEG > Map.SIZESEG >> 1 && map.getTileBase(0, sx, sy + 1) != 5) changeDir();
					break;
				case 3:
					x -= speed*map.itv;
					sx=x/Map.SIZESEG;
					sy=y/Map.SIZESEG;
					if(x % Map.SIZESEG < Map.SIZESEG >> 1 && map.getTileBase(0, sx - 1, sy) != 5) changeDir();
					break;
			}
		}

		// Positions are stored times 1000, so this maps them to screen pixels around the map
		// focus.
		int px=x/1000-map.fx+MainView.hw;
		int py=y/1000-map.fy+MainView.hh;

		img.draw(g, px, py);

		if(state==CALL){
			// The pulse scale is 1.2 minus a hundredth of the loop value, so a loop value of 20
			// gives 1.0.
			float sc=(1.2f-0.01f*Timer.getFrameLoop(0,40,10));
			if(dir==1) g.drawImageGLScale(callImg[callType],px +20, py - 55, sc,sc, def.CENTER);
			else g.drawImageGLScale(callImg[callType],px -20, py - 55, sc,sc, def.CENTER);

			// A pickup needs the caller within 60 px of the screen centre and the car's velocity
			// at zero; bPassenger stores callType+1, so it is never zero here.
			if(px>=MainView.hw-60 && px<=MainView.hw+60 && py>=MainView.hh-60 && py<=MainView.hh+60){
				if(map.myCar.vp.x==0 && map.myCar.vp.y==0){
					map.bPassenger=callType+1;
					return true;
				}
			}

		} else {
			int tx=Math.abs(px-MainView.hw);
			int ty=Math.abs(py-MainView.hh);
			// A walker 100–350 px off horizontally and 100–240 px off vertically may start
			// calling, unless isInPerson finds a match in the 7x7 tile square around it.
			if(bCallable && tx>100 && tx<350 && ty>100 && ty<240) {
				map.tempRt.x=sx-3; map.tempRt.y=sy-3; map.tempRt.w=7; map.tempRt.h=7;
				if(!map.isInPerson(map.tempRt, this, true)) setState(true);
			}
		}

		if(py<-100 || px<-100 || px>MainView.w+100 || py>MainView.h+100) return true;

		return false;
	}

	boolean bCallable;
	int state;
	MMR img; // 승객 방향체크하고 방향과 맞는 이미지 세팅
	int speed; // 로직에서의 속도
	public int dir;
	int[] ar={1,3,2};
	/**
	 * prv is a tile, and the figure starts at its centre, e.g. tile (2,3) gives x=125000 and
	 * y=175000. A caller faces the first neighbour whose tile value is above 9, or falls back to
	 * walking.
	 */
	public Passenger(POS prv,int dir,MMR img,boolean bCallable) {

		if(callImg[0]==null) {
			callImg[0] = Image.loadPng("img/ui/call0");
			callImg[1] = Image.loadPng("img/ui/call1");
		}

		// always false, so a new passenger only calls on progress 1
		boolean bSpawnCall=false;
		this.bCallable=MathEx.rate(50);

		if(SaveData.progress==1){
			state=CALL;
		} else if(bSpawnCall && !map.bChase && map.state==Map.RUN && MathEx.rate(50)){
			state=CALL;
		}  else {
			state=WALK;
		}

		this.img=new MMR("p0",img);

		if(state==CALL){
			speed=0;
			if(map.getTileBase(0,prv.x,prv.y-1)>9) this.dir=0;
			else if(map.getTileBase(0,prv.x,prv.y+1)>9) this.dir=2;
			else if(map.getTileBase(0,prv.x+1,prv.y)>9) this.dir=1;
			else if(map.getTileBase(0,prv.x-1,prv.y)>9) this.dir=3;
			else state=WALK;
			this.img.setMotion(this.dir+4);
			this.img.setDelay(100);
		}

		if(state==WALK) {
			speed = MathEx.rand(8, 24);
			this.dir=dir;
			this.img.setMotion(dir);
			// Faster walkers animate faster: speed 8 gives a delay of 112, and speed 24 gives 16.
			this.img.setDelay(100-(speed-10)*6);
		} else {
			Sound.playRate(MathEx.rand(0, 1)+10,false,0.7f + 0.1f * MathEx.rand(0,3));
		}

		this.img.setLoop(true);

		if(prv!=null) {
			this.x=(prv.x*50+25)*1000;
			this.y=(prv.y*50+25)*1000;
		}
	}

	void setState(boolean bRand){
		if(bRand && !map.bChase && map.state==Map.RUN) state=CALL;
		else state=WALK;

		if(state==CALL){
			speed=0;
			if(map.getTileBase(0,x/Map.SIZESEG,y/Map.SIZESEG-1)>9) dir=0;
			else if(map.getTileBase(0,x/Map.SIZESEG,y/Map.SIZESEG+1)>9) dir=2;
			else if(map.getTileBase(0,x/Map.SIZESEG+1,y/Map.SIZESEG)>9) dir=1;
			else if(map.getTileBase(0,x/Map.SIZESEG-1,y/Map.SIZESEG)>9) dir=3;
			else state=WALK;
			this.img.setMotion(dir+4);
			this.img.setDelay(100);

			if(state==CALL){
				Sound.play(11,false);

				// callType becomes CALL, which picks the second call image, only in opened zones:
				// always past zone 4, otherwise only when rate(12) holds.
				if(SaveData.zoneOpen>0 && map.cZoneNum<=SaveData.zoneOpen && (map.cZoneNum>4 || MathEx.rate(12)))  callType= CALL;
			}
		}

		if(state==WALK) {
			speed = MathEx.rand(8, 24);
			this.img.setMotion(dir);
			this.img.setDelay(100-(speed-10)*6);
		}

		this.img.setLoop(true);
	}

	int sx,sy;
	/**
	 * Tries the offsets in ar, each added to the old direction mod 4. When rate(50) holds, the
	 * first two swap between 1 and 3 and stay swapped, and 2, the reversal, is always tried last.
	 * If no tile is 5, dir stays at the last try and the animation is left unchanged.
	 */
	void changeDir() {

		int ds=dir;

		if(MathEx.rate(50)){
			ar[0]=4- ar[0];
			ar[1]=4- ar[1];
		}

		for(int i=0;i<3;i++) {
			dir=(ar[i]+ds)%4;
			switch (dir) {
				case 0:
					if (map.getTileBase(0,sx, sy - 1) == 5) {
						img.setMotion(dir);
						img.setDelay(100 - (speed - 10) * 6);
						return;
					}
					break;
				case 1:
					if (map.getTileBase(0, sx + 1, sy) == 5) {
						img.setMotion(dir);
						img.setDelay(100 - (speed - 10) * 6);
						return;
					}
					break;
				case 2:
					if (map.getTileBase(0, sx, sy + 1) == 5) {
						img.setMotion(dir);
						img.setDelay(100 - (speed -  10) * 6);
						return;
					}
					break;
				case 3:
					if (map.getTileBase(0, sx - 1, sy) == 5) {
						img.setMotion(dir);
						img.setDelay(100 - (speed - 10) * 6);
						return;
					}
					break;
			}
		}
	}
}
