/*
 * Builds a PDF of the current scanned document's page images as a background task and hands the
 * result to an export screen that may detach and reattach meanwhile. startExport marks the shared
 * state busy and runs either the photo-pairs or the chunked layout. finishExport then clears busy
 * and either delivers the result to the attached activity or parks it in pendingResult, which
 * setExportActivity delivers on the next attach. cancelled stays raised until reset(), so until
 * then any later export stops at its first check.
 */
package app.pdfexport;

import android.graphics.BitmapFactory;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ScanDocument;
import com.evvonix.scanwritr.TemplateExportActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pdfwriter.PdfPage;
import pdfwriter.PdfWriter;

public abstract class PdfExportManager {
	
	/**
	 * Where both locks are held, stateLock is always taken first; keeping that order in
	 * setExportActivity, startExport and finishExport keeps them from deadlocking each other.
	 */
	public static Object stateLock = new Object();
	public static Object activityLock = new Object();
	public static TemplateExportActivity exportActivity;
	public static boolean busy = false;
	/**
	 * Result of a finished export that found no activity attached; null means no result is
	 * waiting.
	 */
	public static Boolean pendingResult = null;
	/**
	 * volatile because the export loops read it without any lock.
	 */
	public static volatile boolean cancelled = false;
	public static String outputPath = "";
	public static boolean wideMode = false;
	public static boolean idle = true;
	
	public static Object getStateLock(){
		return stateLock;
	}
	public static Object getActivityLock(){
		return activityLock;
	}
	public static TemplateExportActivity getExportActivity(){
		return exportActivity;
	}
	public static boolean isCancelled(){
		return cancelled;
	}
	public static String getOutputPath(){
		return outputPath;
	}
	public static void setPendingResult (Boolean result){
		pendingResult = result;
	}
	public static void setBusy(boolean value){
		busy = value;
	}
	/**
	 * On attach, a running export makes the activity call showContentView; a finished one delivers
	 * the parked result with outputPath. pendingResult is not cleared here, so it stays until
	 * reset() or the next finishExport.
	 */
	public static void setExportActivity (TemplateExportActivity activity){
		try{
			synchronized(stateLock){
				synchronized(activityLock){
					exportActivity = activity;
					idle = false;
					if(busy && activity != null){
						exportActivity.showContentView();
					}else{
						//done
						if(pendingResult != null && activity != null){
							exportActivity.onPdfPrepared(outputPath, pendingResult);
						}
					}
				}
			}
		}catch(Throwable t){
			AppUtils.logException(t);
		}
	}
	
	/**
	 * Takes only activityLock; a finishExport that runs afterwards finds no activity and parks its
	 * result.
	 */
	public static void clearExportActivity (){
		synchronized(activityLock){
			exportActivity = null;
		}
	}
	
	/**
	 * Returns true only once the writer has been called; false when there is no current document,
	 * on cancellation, or on any exception, which is logged. A true argument means portrait output
	 * pages.
	 */
	public static boolean exportPhotoPairs(boolean portraitAddYesLandscapeAddNo){
		try{
			ScanDocument scanDocument = AppUtils.currentDocument; 
			if(scanDocument != null){
				
				// Read once so a setWideMode call during the run cannot mix template names within
				// one document.
				boolean addWideSuffix = wideMode;
				
				List<File> imageFiles = scanDocument.getPages();
				
				List<PdfPage> pdfInstructions = new ArrayList<PdfPage>();
				List<String> inputPaths = new ArrayList<String>();
	
				for(int i=0; i<imageFiles.size(); i++){
					inputPaths.add(AppUtils.getDisplayFile(imageFiles.get(i), false, true).getAbsolutePath());
				}
				
				String prevOutputName = "";
				PdfPage pdfPage = null;
				
				int currIdx = 0;
				
				while(currIdx < imageFiles.size()){
					
					if(cancelled){
						return false;
					}
					
					BitmapFactory.Options options = AppUtils.readBitmapBounds(inputPaths.get(currIdx));
					// Square images count as landscape, since only a strictly taller bitmap is
					// portrait.
					boolean currPageIsPortrait = options.outHeight > options.outWidth;
					
					boolean useTwoPhotosOnThisPage = false;
					
					if(currIdx+1 < imageFiles.size()){
						options = AppUtils.readBitmapBounds(inputPaths.get(currIdx+1));
						boolean nextPageIsPortrait = options.outHeight > options.outWidth;
						
						//only true if both pages share an orientation that differs from the page orientation
						useTwoPhotosOnThisPage = (currPageIsPortrait == nextPageIsPortrait) && (currPageIsPortrait != portraitAddYesLandscapeAddNo);
					}
					
					// Template examples: portrait pages with two landscape photos in a row in wide
					// mode give "two-landscapephotos-portrait-w-2.twpdf"; a lone portrait photo on
					// a landscape page gives "portraitphoto-landscape-1.twpdf".
					String output = (portraitAddYesLandscapeAddNo ? "portrait" : "landscape") 
							+ (addWideSuffix ? "-w" : "") 
							+ (useTwoPhotosOnThisPage ? "-2" : "-1");
					
					String outputName = (useTwoPhotosOnThisPage ? (currPageIsPortrait ? "two-portraitphotos-" : "two-landscapephotos-") + output : (currPageIsPortrait ? "portraitphoto-" : "landscapephoto-") + output) + ".twpdf";
					
					// Consecutive pages with the same template share one PdfPage instance in the
					// list; a new one is built only when the name changes.
					if(!outputName.equals(prevOutputName)){
						pdfPage = new PdfPage(App.getAppContext(), outputName);
					}
					pdfInstructions.add(pdfPage);
					// Skips the partner photo when two share a page, so five landscape photos on
					// portrait pages give three instructions holding 2, 2 and 1 photos.
					currIdx += (useTwoPhotosOnThisPage ? 2 : 1);
					prevOutputName = outputName;
				}
				
				//get output pdf name
				String outputPath = defaultOutputPath();
				// Stored before writing so finishExport can report the path.
				PdfExportManager.outputPath = outputPath;
				//new pdf writer
				PdfWriter pdfWriter = new PdfWriter(outputPath, "ScanWritr", "", inputPaths);
				// The last cancel check in this method; after it the write runs.
				if(cancelled){
					return false;
				}
				//write
				pdfWriter.write(pdfInstructions);
				return true;
			}
		}catch(Throwable t){
			AppUtils.logException(t);
		}
		return false;
	}

	/**
	 * Does nothing while busy; the check and set happen together under stateLock, so two callers
	 * cannot both start. The four arguments go to execute and are unpacked by position in
	 * doInBackground, so their order must match in both places.
	 */
	@SuppressWarnings("unchecked")
	public static void startExport(final boolean usePhotoPairs, final boolean portraitAddYesLandscapeAddNo, final String template, final int chunkSize){
		try{
			synchronized(stateLock){
				if(!busy){
					busy = true;
					synchronized(activityLock){
						//exporting screen
						if(exportActivity != null){
							exportActivity.showContentView();
						}
					}
					new BackgroundTask (){
						
						@Override
						public void onPostExecute(Object result) {
							finishExport((Boolean) result);
						}
						
						@Override
						public Boolean doInBackground(Object... params) {
							try{
								boolean usePhotoPairs = (Boolean) params[0];
								boolean portraitAddYesLandscapeAddNo = (Boolean)params[1];
								String template =  (String) params[2];
								int chunkSize = (Integer) params[3];
								if(usePhotoPairs){
									return PdfExportManager.exportPhotoPairs(portraitAddYesLandscapeAddNo);
								}else{
									return exportChunked(template, chunkSize);
								}
							}catch(Throwable t){
								AppUtils.logException(t);
							}
							return false;
						}

						// busy is cleared even after a cancel so a new export can start, but a
						// cancelled result is dropped instead of delivered or parked.
						public void finishExport(Boolean result){
							try{
								synchronized(PdfExportManager.getStateLock()){
									PdfExportManager.setBusy(false);
								}
								if(!PdfExportManager.isCancelled()){
									synchronized(PdfExportManager.getStateLock()){
										synchronized(PdfExportManager.getActivityLock()){
											if(PdfExportManager.getExportActivity() != null){
												PdfExportManager.getExportActivity().onPdfPrepared(PdfExportManager.getOutputPath(), result);
												PdfExportManager.setPendingResult(null);
											}else{
												//if the activity is missing, keep the result for later
												PdfExportManager.setPendingResult(result);
											}
										}
									}
								}
							}catch(Throwable t){
								AppUtils.logException(t);
							}
						}
					
					}.execute(usePhotoPairs, portraitAddYesLandscapeAddNo, template, chunkSize);
				}
			}
		}catch(Throwable t){
			AppUtils.logException(t);
			// Clears busy if starting failed, so later calls are not refused.
			busy = false;
		}
	}
	
	/**
	 * Only raises the flag. The running export stops at its next check, and its result is not
	 * delivered; reset() lowers it again before the next export screen opens.
	 */
	public static void cancel(){
		try{
			cancelled = true;
		}catch(Throwable t){
			AppUtils.logException(t);
		}
	}
	
	/**
	 * Lays out pages in groups of chunkSize, each group using template outputName-N.twpdf
	 * (outputName-w-N.twpdf in wide mode), N being the group size. Example: 7 pages, chunkSize 3,
	 * name "grid" give groups 3, 3, 1: "grid-3.twpdf" twice as one shared PdfPage, then
	 * "grid-1.twpdf". Returns false with no document, on cancellation or on a logged exception.
	 */
	public static boolean exportChunked(String outputName, int chunkSize){
		try{
			ScanDocument scanDocument = AppUtils.currentDocument; 
			if(scanDocument != null){
				
				boolean addWideSuffix = wideMode;
				
				List<File> imageFiles = scanDocument.getPages();
				int numFilesRemaining = imageFiles.size();
				
				List<PdfPage> pdfInstructions = new ArrayList<PdfPage>();
				List<String> inputPaths = new ArrayList<String>();

				String prevOutputName = "";
				PdfPage pdfPage = null;
				
				while(numFilesRemaining > 0){
					if(cancelled){
						return false;
					}
					int numInChunk = Math.min(numFilesRemaining, chunkSize);
					String currOutputName = outputName + "-" + (addWideSuffix ? "w-" : "") + numInChunk + (".twpdf");
					if(!currOutputName.equals(prevOutputName)){
						pdfPage = new PdfPage(App.getAppContext(), outputName + "-" + (addWideSuffix ? "w-" : "") + numInChunk + (".twpdf"));
					}
					pdfInstructions.add(pdfPage);
					numFilesRemaining -= numInChunk;
					prevOutputName = currOutputName;
				}
				
				// Paths of every page image in document order, passed to the writer whole.
				for(int i=0; i<imageFiles.size(); i++){
					inputPaths.add(AppUtils.getDisplayFile(imageFiles.get(i), false, true).getAbsolutePath());
				}
				
				//get output pdf name
				String outputPath = defaultOutputPath();
				PdfExportManager.outputPath = outputPath;
				//new pdf writer
				PdfWriter pdfWriter = new PdfWriter(outputPath, "ScanWritr", "", inputPaths);
				if(cancelled){
					return false;
				}
				//write
				pdfWriter.write(pdfInstructions);
				return true;
			}
		}catch(Throwable t){
			AppUtils.logException(t);
		}
		return false;
	}
	
	public static String defaultOutputPath(){
		return AppUtils.getOutputPath("scanwritrdoc.pdf", true);
	}

	/**
	 * Lowering cancelled here is what lets a later export run past its first check.
	 */
	public static void reset(){
		synchronized(activityLock){
			pendingResult = null;
			idle = true;
			cancelled = false;
			outputPath = "";
		}
	}
	
	public static void setWideMode(boolean enabled) {
		wideMode = enabled;
	}

}
