/*
 * Limits how often a zoom/pan matrix is applied and redraws are requested, to once per
 * minIntervalMs unless forced, and lets another thread wait out the rest of the current interval.
 * frameCounter counts applied matrices and wraps to 0 after 10000.
 */
package app.pdfexport;

import android.graphics.Matrix;
import android.os.SystemClock;

import com.evvonix.scanwritr.AbxEditView;
import com.evvonix.scanwritr.AbxZoomableImageViewNormal;
import com.evvonix.scanwritr.AbxZoomableImageViewWithBugFix;
import com.evvonix.scanwritr.AppUtils;

public class ZoomRenderThrottle{
	public Object target = null;
	public AbxEditView editView = null;
	public Matrix lastMatrix = new Matrix();
	public int minIntervalMs = 30;
	public long lastTickMs = 0;
	public long frameCounter = 0;
	
	public ZoomRenderThrottle(Object target, AbxEditView editView){
		this.target = target;
		this.editView = editView;
	}
	
	public long getFrameCounter(){
		return frameCounter;
	}
	
	public void applyMatrix(Matrix matrix, boolean force){
		// More than minIntervalMs must have passed. The given matrix is changed in place, with its
		// translation entries 2 and 5 truncated toward zero to whole numbers, and a copy is kept
		// in lastMatrix.
		if(SystemClock.elapsedRealtime() - lastTickMs > minIntervalMs || force){
			
			float values[] = new float[9];
			matrix.getValues(values);
			
			values[0] = (values[0] / 10)*10;
			values[2] = (int) values[2];
            values[5] = (int) values[5];
			
			matrix.setValues(values);
			
			lastMatrix.set(matrix);
			
			frameCounter++;
			
			if(frameCounter > 10000){
				frameCounter = 0;
			}
			
			lastTickMs = SystemClock.elapsedRealtime();
			
			// The view class target is cast to depends on the renderer setting; any failure in
			// refresh is ignored.
			if(target != null){
				try{
					if(AppUtils.isBugFixRendererEnabled()){
						((AbxZoomableImageViewWithBugFix) target).refresh();
					}else{
						((AbxZoomableImageViewNormal) target).refresh();
					}
				}catch (Throwable t){}
			}
			if(editView != null){
				editView.invalidate();
			}
		}
	}
	
	/**
	 * Sleeps only if no frame was applied since idx was read; a last tick at 1000 ms and a current
	 * time of 1010 ms give a 20 ms sleep.
	 */
	public void waitForFrame(long idx) throws InterruptedException{
		if(idx == frameCounter){
			long waitTimeMs = minIntervalMs + lastTickMs - SystemClock.elapsedRealtime();
			if(waitTimeMs > 0){
				Thread.sleep(waitTimeMs);
			}
		}
	}
}
