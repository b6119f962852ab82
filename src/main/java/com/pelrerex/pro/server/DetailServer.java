/*
 * Builds the data for one night's sleep-depth curve from a Detail record. It walks the per-sample
 * sleep state and status arrays and emits control points for a Bazier curve, plus marker points
 * for falling asleep (-101), waking (-102), leaving bed (-103) and returning (-104). It then snaps
 * the markers onto the finished curve and attaches apnea and heart pause samples to nearby curve
 * points. The curve comes back as the return value. bedBeans, SleepInUP and the two pause lists
 * are cleared and refilled on every call and read through the getters afterwards, so they always
 * describe the most recent getSleepGraphData call.
 */
package com.pelrerex.pro.server;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.LineGraphView.BedBean;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.server.Bazier.CvPoint;
import com.pelrerex.pro.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailServer{
	
	/**
	 * Control points for the curve; x is sample index times timeStep, and y is sleep level times
	 * 1000 or a marker at 0.
	 */
	private List<CvPoint> points = new ArrayList<CvPoint>();
	private List<BedBean> bedBeans = new ArrayList<BedBean>();
	/**
	 * Holds the -101 and -102 markers; entries are later replaced by beans whose x has been
	 * snapped onto the curve.
	 */
	private List<BedBean> SleepInUP = new ArrayList<BedBean>();
	private List<GraphViewData> apneaPauseList = new ArrayList<GraphViewData>();
	private List<GraphViewData> heartPauseList = new ArrayList<GraphViewData>();



	
 	public List<CvPoint> getPoints() {
		return points;
	}

	public List<BedBean> getBedBeans() {
		return bedBeans;
	}
	
	public List<BedBean> getSleepInUp(){
		return SleepInUP;
	}

	public List<GraphViewData> getBreathPauseList() {
		return apneaPauseList;
	}

	public List<GraphViewData> getHeartPauseList() {
		return heartPauseList;
	}

	public  void getHeartRateGraphData(){
		 
	}

	// Point markers: -101 fall asleep, -102 wake up, -103 leave bed start, -104 back in bed
	public  GraphViewData[] getSleepGraphData(Detail detail,int timeStep,int source) {
		// Only breath rate and sleep state are checked. getStatus(), getStatusValue() and
		// getHeartRate() are indexed with the same positions, so they must be at least as long as
		// the breath rate array.
		if(detail == null||detail.getBreathRate() == null||detail.getBreathRate().length ==0||detail.getSleepState()==null||detail.getSleepState().length ==0){
			return null;
		}
		points.clear();
		int status = 0;
		int tempX = 0 ;
		int tempY = 0;
		// Two identical points at y -500 pad the curve start, mirrored by the two added at
		// tempX+180 after the loop; after the y mapping below they sit at 1.5.
		points.add(new CvPoint(tempX,-500));
		points.add(new CvPoint(tempX,-500));
		int tempStatus = 0;
		List<CvPoint> leaveBed = new ArrayList<Bazier.CvPoint>();
		if(bedBeans != null){
			bedBeans.clear();
			SleepInUP.clear();
		}
		int sleepTimePoint = 0;
		int tempIndex = 0;
		// Index just after the last nonzero sleep state. For states [0,2,3,0] the last nonzero is
		// j=2, so the wake marker goes at i=3; if the final sample is nonzero the index equals the
		// length and the loop never reaches it.
		int moningWakeup = detail.getBreathRate().length -1;
		for(int j = detail.getBreathRate().length -1;j >= 0;j --){
			if(detail.getSleepState()[j] != 0){
				moningWakeup = j+1;
				break;
			}
		}
		// Index of the first nonzero sleep state; it stays 0 when none is found, and because i==0
		// is skipped, no -101 marker is added then.
		for (int j = 0; j < detail.getBreathRate().length; j++) {
			if (detail.getSleepState()[j] != 0) {
				sleepTimePoint = j;
				break;
			}
		}
		
		for (int i = 0; i < detail.getBreathRate().length; i++) {
			
			if(i==0){
				continue;
			}
			
			byte sleepValue = detail.getSleepState()[i];
			int curX = i * timeStep;
			status = detail.getStatus()[i];
			// Only the low three bits count as status; value 5 opens and closes a leave-bed spell.
			status = status & 7 ;
			
			// Entering a leave-bed spell closes the current level with a midpoint control point,
			// then records the start index so the spell's length can be counted on return.
			if(status == 5 && tempStatus != 5){
				tempIndex = i;
				if(tempY != 0){
					points.add(new CvPoint((curX+tempX)/2, tempY * 1000));
				}
				leaveBed.add(new CvPoint(curX, 0, -103, 0));
				points.add(new CvPoint(curX, 0, -103, 0));
				tempStatus = status ;
				tempX = curX;
				tempY = sleepValue;
			}else if(status != 5 && tempStatus == 5){
				// Counts 60 per sample spent out of bed, e.g. tempIndex 10 and i 13 give 180. A
				// one-sample spell shifts the return marker 60 to the right so it does not
				// coincide with the leave marker.
				int leaveBedTimes = 0;
				for(int j = tempIndex ;j < i;j ++){
					leaveBedTimes += 60;
				}
				byte des = 0;
				if(i-tempIndex == 1){
					des = 60;
				}
				leaveBed.add(new CvPoint(curX + des, 0, -104,leaveBedTimes));
				tempStatus = status ;
				points.add(new CvPoint(curX + des, 0, -104,leaveBedTimes));
				tempX = curX;
				tempY = sleepValue;
			}else{
				tempStatus = status ;
			}
			if(sleepTimePoint == i){
				points.add(new CvPoint(curX, 0, -101, 0));
				BedBean b = new BedBean();
		    	b.setData(new GraphViewData(curX,0));
		    	b.setX(curX);
		    	b.setStatus(-101);
		    	b.setY(0);
		    	SleepInUP.add(b);
				tempX = curX;
				tempY = sleepValue;
			}else{
				// An unchanged level adds nothing. A change adds one midpoint control point at the
				// old level, but only if the last change was more than 60 units ago; e.g. tempX
				// 120, curX 240, tempY 2 gives (180, 2000).
				if(sleepValue == tempY){
					
				}else{
					if(curX - tempX >60){
						points.add(new CvPoint((curX+tempX)/2, tempY * 1000));
					}
					tempX = curX;
					tempY = sleepValue;
				}
			}
			
			if(moningWakeup == i){
				// Keeps the wake marker from landing left of the last point already added, e.g. a
				// return marker shifted by des.
				if(points.size() > 0 && points.get(points.size() -1).x > curX){
					curX =(int) points.get(points.size() -1).x;
				}
					BedBean b = new BedBean();
				    b.setData(new GraphViewData(curX,0));
				    b.setX(curX);
				    b.setStatus(-102);
				    b.setY(0);
				    SleepInUP.add(b);
					
					points.add(new CvPoint(curX, 0, -102, 0));
					tempX = curX;
					tempY = sleepValue;

			}
 
		}
		// Closes a leave-bed spell still open at the last sample. Here the duration is summed from
		// statusValue rather than counted at 60 per sample, and a one-sample spell shifts by 30.
		int i = detail.getBreathRate().length -1;
		tempX = (i)*timeStep;
		status = detail.getStatus()[detail.getStatus().length-1];
		status = status & 7 ;
		if(status == 5){
			int j = detail.getStatus().length;
			int leaveBedTimes = 0;
			for(int  k = tempIndex ;k < j ;k ++){
				leaveBedTimes += detail.getStatusValue()[k];
			}
			byte des = 0;
			if(j-tempIndex == 1){
				des = 30;
			}
			leaveBed.add(new CvPoint(tempX + des, 0, -104,leaveBedTimes));
			points.add(new CvPoint(tempX+des, 0, -104,leaveBedTimes));
		}
		points.add(new CvPoint(tempX+180, -500));
		points.add(new CvPoint(tempX+180, -500));
		Bazier bazier = new Bazier();
		CvPoint[] cp = new CvPoint[points.size()];
		 
		List<CvPoint> bazierPoints = bazier.createCurve1(points.toArray(cp));
		float x = bazierPoints.get(0).x;
		List<GraphViewData> gvData = new ArrayList<GraphViewData>(); 
		if (bazierPoints != null && bazierPoints.size() > 0)  {
			for (CvPoint point : bazierPoints) {
				// Maps control y back to a plotted value: a marker at 0 becomes 1, level 2 (y
				// 2000) becomes -1, and the -500 pads become 1.5.
				gvData.add(new GraphViewData(point.x, -point.y / 1000 + 1));
			}
		}
		//-------------------------------------------床上床下逻辑代码开始-----------------------------------------------
		if(leaveBed.size() > 1){
			for(int k = 0; k < SleepInUP.size();k++){
				for(int v =0 ; v < leaveBed.size();v++){
					double x1 = leaveBed.get(v).x;
					if(v == 0){
						if(SleepInUP.get(k).getX() < x1){
							leaveBed.add(0,new CvPoint(SleepInUP.get(k).getX(), SleepInUP.get(k).getY(), SleepInUP.get(k).getStatus(), 0));
							break;
						}
					}else if(v == leaveBed.size()-1){
						if(SleepInUP.get(k).getX() > x1){
							leaveBed.add(new CvPoint(SleepInUP.get(k).getX(), SleepInUP.get(k).getY(), SleepInUP.get(k).getStatus(), 0));
						}
						break;
					}
					double x2 = leaveBed.get(v+1).x;
					if(SleepInUP.get(k).getX() >= x1 && SleepInUP.get(k).getX() < x2){
						if(SleepInUP.get(k).getX() == x1){
						}else{
							leaveBed.add(v+1,new CvPoint(SleepInUP.get(k).getX(), SleepInUP.get(k).getY(), SleepInUP.get(k).getStatus(), 0));
							break;
						}
					}
				}
			}
		}else{
			leaveBed.add(new CvPoint(SleepInUP.get(0).getX(), SleepInUP.get(0).getY(), SleepInUP.get(0).getStatus(), 0));
			leaveBed.add(new CvPoint(SleepInUP.get(SleepInUP.size()-1).getX(), SleepInUP.get(SleepInUP.size()-1).getY(), SleepInUP.get(SleepInUP.size()-1).getStatus(), 0));
		}
		int m = 0;
		double x1,x2;
		// Snaps each marker in order onto a curve x. Marker m is matched to the segment [x1,x2)
		// that holds it. An exact hit keeps x1; if the next point is at 1 it uses x2. Otherwise it
		// looks 2 to 4 points ahead for y >= 1 and skips n to that point, else it takes the nearer
		// endpoint. m advances only on a match, so leaveBed must be sorted by x.
		for(int n = 0; n < gvData.size() -1;n++){
			x1 = gvData.get(n).valueX;
		    x2 = gvData.get(n+1).valueX;
		    if(m < leaveBed.size()){
		    	if(leaveBed.get(m).x >= x1 && leaveBed.get(m).x < x2){
			    	double x3 = 0;
			    	if(leaveBed.get(m).x == x1){
			    		x3 = x1;
			    	}else{
			    		if(gvData.get(n+1).valueY == 1){
			    			x3 = x2;
			    		}else{
			    			if(gvData.get(n).valueY != 1.0){
	    						int z = n;
	    						for(int t = 2;t < 5;t++){
	    							if((n +t) < gvData.size()-1){
	    								if(gvData.get(n + t).valueY >= 1 ){
	    									z = n + t;
	    									x3 = gvData.get(n + t).valueX;
	    									break;
	    								}
	    							}
	    						}
	    						if(z == n){
	    							if(Math.abs(leaveBed.get(m).x - x1) < Math.abs(x2 - leaveBed.get(m).x)){
	    								x3 = x1;
	    							}else{
	    								x3 = x2;
	    							}
	    						}else{
	    							n = z;
	    						}
			    			}else{
			    				x3 = x1;
			    			}
			    		}
			    	}
			    	leaveBed.get(m).x = (float) x3;
			    	m++;
			    }
		    }
		}//床上
		
		// Return markers become beans carrying the spell duration, leave markers become wake
		// beans, and the snapped -101 and -102 markers replace the first and last SleepInUP
		// entries.
		for(CvPoint p : leaveBed){//床下
			BedBean b = new BedBean();
			b.setX(p.x);
			b.setY(p.y);
			b.setData(new GraphViewData(p.x,p.y));
			if(p.status == -104){
				b.setWake(false);
				b.setStatusValue(p.statusValues);
				bedBeans.add(b);
			}else if(p.status == -103){
				b.setWake(true);
				bedBeans.add(b);
			}else if(p.status == -101){
				SleepInUP.set(0, b);
			}else if(p.status == -102){
				SleepInUP.set(SleepInUP.size()-1, b);
			}
		}
		GraphViewData[] mainData = new GraphViewData[gvData.size()];
		
		 mainData = gvData.toArray(mainData);
		boolean isLast = false;
		apneaPauseList.clear();
		heartPauseList.clear();
		// Status 2 samples go to the apnea list and status 3 samples to the heart list. Each is
		// matched by SleepUtil.findNear to a curve point near j*timeStep, which then gets that
		// sample's rates, status and statusValue.
		for (int j = 0; j < detail.getStatus().length; j++) {
			status = detail.getStatus()[j];
			status = status & 7 ;
			if (status == 2 && isLast == false) {
				int timeS = j * timeStep;
				GraphViewData data = SleepUtil.findNear(mainData, timeS,apneaPauseList);
				if (data != null) {
					data.setApneaRate(detail.getBreathRate()[j]);
					data.setHeartRate(detail.getHeartRate()[j]);
					data.setStatus(2);
					data.setStatusValue(detail.getStatusValue()[j]);
					apneaPauseList.add(data);
					continue;
				}
			} else if (status == 3 && isLast == false) {
				int timeS = j * timeStep;
				GraphViewData data = SleepUtil.findNear(mainData, timeS,heartPauseList);
				if (data != null) {
					data.setApneaRate(detail.getBreathRate()[j]);
					data.setHeartRate(detail.getHeartRate()[j]);
					data.setStatus(3);
					data.setStatusValue(detail.getStatusValue()[j]);
					heartPauseList.add(data);
					continue;
				}

			} else {
				isLast = false;
			}

		}
		return mainData;
	}
}
