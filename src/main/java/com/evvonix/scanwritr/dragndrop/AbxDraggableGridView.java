/*
 * Adds drag-and-drop to a gallery GridView. Dropping a selection on an item moves it into a folder
 * or session, or hands it to export or share. Dropping it in a gap between items, or after the
 * last one, reorders pages or index entries. A drag runs in order: setDragView, then startDrag
 * records the dragged positions, then the onDragged callbacks keep overwriting the drop state and
 * toggling indicator lines on visible children, and finally resetDrag calls performDrop and clears
 * that state. The inner AutoScroller scrolls the grid while a drag sits near an edge, and every
 * loop casts children to GalleryItemView.
 */
package com.evvonix.scanwritr.dragndrop;

import com.evvonix.scanwritr.R;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evvonix.scanwritr.AppState;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.GalleryItemView;
import com.evvonix.scanwritr.ScanDocument;
import com.evvonix.scanwritr.ScanWritrMain;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import app.pdfexport.BackgroundTask;

import document.DocumentPages;
import document.FileTextExtractor;


import index.FolderIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AbxDraggableGridView extends GridView {
	
    /**
     * Context from the constructor, used for dp conversion, strings and toasts.
     */
    public Context context;       
    public AutoScroller autoScroller;
    /**
     * Position where the drag began; -1 when no drag is recorded.
     */
    public int pressedPosition = -1; 
    
    // ------------------------------------------------------
    // Drag & Hover properties
    public ArrayList draggedItems = new ArrayList();
    public int fromPosition = -1; //Item before the insertion gap
    public int toPosition = -1; //Item after the insertion gap (used as insert index)
    public int hoverPosition = -1; //Position over which the item is dragged (used to put files in folders)
    /**
     * Set only by onDraggedAfterLast. performDrop checks hoverPosition, then toPosition, then this
     * flag, and each callback clears the other two kinds, so only one drop kind applies.
     */
    public boolean droppedAfterLast = false;
    
    public Bitmap draggedBitmap = null;
    /**
     * Static, so all instances share the bitmaps decoded by the latest constructor; startDrag
     * compares draggedBitmap against folderBitmap by reference to decide whether to draw a border.
     */
    public static Bitmap folderBitmap = null;
    public static Bitmap emptyThumbBitmap = null;
    
    /**
     * Pixel distance of each auto-scroll step; init replaces this default with 20 dp converted to
     * pixels.
     */
    public int scrollStep = 10;
    
    /**
     * Must be set through setDragView before startDrag gets a non-null view, because startDrag
     * calls it without a null check.
     */
    public AbxDragView dragView = null;
    
    public AbxDraggableGridView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.context = context;
        AbxDraggableGridView.folderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gallery_folder_gray_opaque);
        AbxDraggableGridView.emptyThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_empty);
        init();
    }
    
    /**
     * Runs the drop with the current drag state and only then clears it. The order matters because
     * performDrop reads draggedItems, hoverPosition, toPosition and droppedAfterLast.
     */
    public void resetDrag(){
    	try
    	{	    		
    		performDrop();
			// Drag is over, reset properties
			AbxDraggableGridView.this.toPosition = -1;
			AbxDraggableGridView.this.fromPosition = -1;
			AbxDraggableGridView.this.pressedPosition = -1;
			AbxDraggableGridView.this.draggedItems.clear();
			AbxDraggableGridView.this.droppedAfterLast = false;
			AbxDraggableGridView.this.hoverPosition = -1;
    	}
    	catch(Throwable e){
    		AppUtils.logException(e);
		}
    }
    
    /**
     * Dragging a selected item carries the whole selection of the current document, while dragging
     * an unselected one carries just that position. Example: with 2, 5 and 7 selected, pressing 5
     * returns the selected indices and pressing 3 returns [3]. With no current document the list
     * is empty.
     */
    public final ArrayList getSelectionIndices(int startFrom){
    	ArrayList indices = new ArrayList();
    	if(AppUtils.currentDocument != null){
    		if(AppUtils.currentDocument.isSelected(startFrom)){
    			indices.addAll(AppUtils.currentDocument.getSelectedIndices());
    		}
    		else indices.add(startFrom);
    	}
    	return indices;
    }

    /**
     * Records a gap between fromPos and toPos, with a rear line on the item before it and a front
     * line on the item after it. A line is left out when the gap touches a dragged item, since
     * dropping there moves nothing. Example: dragging [4] over the gap between 4 and 5 shows no
     * line, because fromPos 4 is dragged and toPos-1 is 4. Other children have stale lines
     * cleared, and children are matched by adapter position, not child index.
     */
    public void onDraggedBetween(int fromPos, int toPos){
    	try
    	{
    		int stop = AbxDraggableGridView.this.getChildCount() - 1;
    		GalleryItemView itemView;
    		int childPos = -1;
    		
    		AbxDraggableGridView.this.toPosition = toPos;
        	AbxDraggableGridView.this.fromPosition = fromPos;
        	AbxDraggableGridView.this.droppedAfterLast = false;
        	AbxDraggableGridView.this.hoverPosition = -1;

    		for(int i = 0; i <= stop; ++i){
    			itemView = (GalleryItemView)AbxDraggableGridView.this.getChildAt(i);
    			childPos = itemView.getPosition();
        		
        		if(childPos == fromPos && !draggedItems.contains(fromPos + 1) && !draggedItems.contains(fromPos)){
        			itemView.setRearIndicator(true, false, false); //Show rear indicator
        		}
        		else if(childPos == toPos && !draggedItems.contains(toPos - 1) && !draggedItems.contains(toPos)){
        			itemView.setFrontIndicator(true, false); //Show front indicator
        		}
        		else {
	        		if(itemView.hasFrontIndicator()){
	        			itemView.setFrontIndicator(false, false); //Hide front indicator
	        		}
	        		
	        		if(itemView.hasRearIndicator()){
	        			itemView.setRearIndicator(false, false, false); //Hide rear indicator
	        		}
        		}
    		}
    		
    		Log.i("-----------------", "Item was dragged between " + fromPos + " and " + toPos);
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
    
    /**
     * Switches to drop-on-item mode: gap and after-last state are cleared and hoverPosition keeps
     * the target. Indicator lines are cleared here only when a gap position was recorded.
     */
    public void onDraggedOnItem(int itemIndex){
    	try
    	{
    		// Drag was between items
    		if(toPosition > -1 || fromPosition > -1){
	    		// Clear all indicator lines
	    		int count = AbxDraggableGridView.this.getChildCount();
	    		GalleryItemView iview = null;
	    		for(int i = 0; i < count; ++i){
	    			iview = (GalleryItemView)AbxDraggableGridView.this.getChildAt(i);
	        		if(iview.hasRearIndicator()){
	        			iview.setRearIndicator(false, false, false); //Hide rear indicator
    				}
	        		if(iview.hasFrontIndicator()){
	        			iview.setFrontIndicator(false, false); //Hide front indicator
    				}
	    		}
    		}
    		
    		AbxDraggableGridView.this.toPosition = -1;
        	AbxDraggableGridView.this.fromPosition = -1;
        	AbxDraggableGridView.this.droppedAfterLast = false;
        	AbxDraggableGridView.this.hoverPosition = itemIndex;
    		
    		Log.i("-----------------", "Item was dragged on item: " + itemIndex);
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
 
     
    
    /**
     * Marks a drop after the last item. All lines are cleared first, then the last visible child
     * gets a rear line unless it is itself being dragged.
     */
    public void onDraggedAfterLast(){
    	try
    	{
    		AbxDraggableGridView.this.toPosition = -1;
        	AbxDraggableGridView.this.fromPosition = -1;
        	AbxDraggableGridView.this.droppedAfterLast = true;
        	AbxDraggableGridView.this.hoverPosition = -1;
    		
    		int stop = getChildCount() - 1;
    		GalleryItemView item;
    		for(int i = 0; i <= stop; ++i){
    			item = (GalleryItemView)AbxDraggableGridView.this.getChildAt(i);
        		if(item.hasFrontIndicator()){
        			item.setFrontIndicator(false, false); //Hide front indicator
    			}
        		if(item.hasRearIndicator()){
        			item.setRearIndicator(false, false, false); //Hide rear indicator
    			}
    		}
    		
    		if(!draggedItems.contains(((GalleryItemView)getChildAt(stop)).getPosition())){
    			item = (GalleryItemView)AbxDraggableGridView.this.getChildAt(stop);
        		item.setRearIndicator(true, false, false); //Show rear indicator
        	}
    		Log.i("-----------------", "Item was dragged between on last position.");
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }  
    
    public void setDragView(AbxDragView view){
    	try
    	{
    		dragView = view;
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
    
    /**
     * draggedItems holds boxed Integer positions from getSelectionIndices, which this unchecked
     * return type relies on.
     */
    public ArrayList<Integer> getDraggedItems(){
    	return draggedItems;
    }
    
    /**
     * 50 dp converted to pixels; if the conversion throws, the raw 50 is returned.
     */
    public int getScrollingHitAreaHeight(){
    	int sha = 50;
    	try
    	{
    		sha = AppUtils.dpToPx(context, sha);
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    	return sha;
    }       
    
    
    /**
     * Resolves each index to its file in doc and moves the files into targetFolder. When
     * hasConflicts reports clashes, the user picks an option: index 0 cancels, and index 1 keeps
     * both and runs the same move, OCR index and transfer-log steps as the no-conflict path. The
     * gallery is refreshed in every case, including cancel. Because the dialog is asynchronous,
     * the move may happen after performDrop has returned.
     */
    public final void moveFilesToFolder(final ScanDocument doc, final ArrayList indices, final File targetFolder){
    	try
    	{
    		ArrayList targetFiles = new ArrayList();
    		for(int i = 0; i < indices.size(); ++i){
    			targetFiles.add(doc.getItem((Integer)indices.get(i)));
    		}
    		final File[] tFiles = new File[targetFiles.size()];
    		targetFiles.toArray(tFiles);
    		
    		if(AppUtils.hasConflicts(targetFolder, tFiles, true)){
    			String[] options = new String[] { context.getString(R.string.cancel_move), context.getString(R.string.keep_both) };
    			
    			new AlertDialog.Builder(AppState.getActivity())
    			.setTitle(context.getString(R.string.file_conflict))
    			.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 1){
							AppUtils.moveFiles(targetFolder, tFiles, false);
							
							OcrIndexService.startIndexDir(AbxDraggableGridView.this.getContext(), targetFolder.getAbsolutePath());
							FileTransferUtils.logTransfer(AppState.getActivity(), false);
						}
						AppState.refreshGallery(false);
					}
				})
    			.show();
    		}
			else {
				AppUtils.moveFiles(targetFolder, tFiles, false);
				
				OcrIndexService.startIndexDir(getContext(), targetFolder.getAbsolutePath());
				FileTransferUtils.logTransfer(AppState.getActivity(), false);
				AppState.refreshGallery(false);
			}
    		
    	}catch(Throwable e) {
    		AppUtils.logException(e);
    	}
    }
    
    /**
     * Applies the drop recorded by the onDragged callbacks to AppUtils.currentDocument. Unless the
     * session branch passed the work to the background task, the finally block clears dragging
     * flags and lines on visible children, and it does so after early returns too.
     */
    public final void performDrop(){
    	boolean doRefresh = false;
    	try
    	{
    		ScanDocument doc = AppUtils.currentDocument;
    		if(doc != null){
	    		ArrayList items = draggedItems;
	    		
	    		// Move files into the hovered item
	        	if (hoverPosition > -1) {
	        		// Dropping a selection onto one of its own members does nothing.
	        		if(items.contains(hoverPosition)){
	        			return;
	        		}
	        		
	        		File targetFile = doc.getItem(hoverPosition);
	        		if(targetFile != null){
	        			
	        			// Collects dragged files, and the target itself, that exist only in the
	        			// cloud. Any entry blocks the drop and offers a download through a
	        			// snackbar instead.
	        			final List toDownload = new ArrayList<File>();
	        			
	    	    		if(FileTransferUtils.isCloudEnabled()){
	    	    			File f;
		    	    		for(Object o : items) {
		    	    			f = doc.getItem((Integer)o);
		    	    			if(FileTransferUtils.isCloudOnlyFile(doc.getItem((Integer)o))) {
		    	    				toDownload.add(f);
		    	    			}
		    	    		}
	    	    		}
	    	    		
	        			if(FileTransferUtils.isCloudOnlyFile(targetFile)){
	        				// A cloud-only folder target is replaced by an empty local folder of
	        				// the same name under the temp path, so the move can go ahead without
	        				// downloading it.
	        				if(targetFile.isDirectory()){
	        					File tempDir = new File(AppUtils.getTempDirPath(true), targetFile.getName());
		        	    		tempDir.mkdirs();
		        	    		targetFile = tempDir;	        				
	        				}
	        				else toDownload.add(targetFile);
	        			}
	        			
	        			if(toDownload.size() > 0){
		        			AppState.createSnackbar(R.string.download_files_first, R.string.download, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									FileTransferUtils.downloadFiles(getContext(), toDownload);
								}
							}, true);
		        			return;
	        			}
	        			
	        			// Sessions take only plain files. An archived session is first replaced by
	        			// its restored archive, and an enhanced one by a soft backup. The index
	        			// entry is renamed to the new file so it keeps its place, and a null
	        			// result from either step abandons the drop.
	        			if(AppUtils.isSession(targetFile)){ //The target file is a session
	        				
	        				if(AppUtils.isArchived(targetFile)){
	        					final File archivedSession = FileTextExtractor.restoreArchive(getContext(), targetFile);
	        					if(archivedSession == null){
		        					return;
	        					}
	        					
	        					final FolderIndex queue = AppUtils.getIndexDatabase();
	        					if(queue != null){
	        						queue.rename(targetFile, archivedSession);
	        						queue.save();
	        					}
	        					targetFile = archivedSession;
	        				}
	        				
	        				if(AppUtils.isEnhanced(targetFile)){
	        					final File softBackupSession = FileTextExtractor.createSoftBackup(targetFile);
	        					if(softBackupSession == null){
		        					return;
	        					}
	        					
	        					final FolderIndex queue = AppUtils.getIndexDatabase();
	        					if(queue != null){
	        						queue.rename(targetFile, softBackupSession);
	        						queue.save();
	        					}
	        					
	        					targetFile = softBackupSession;
	        				}
	        				else if(items.contains(hoverPosition)) items.remove((Integer) hoverPosition);
	        				
	        				boolean isDir;
	        				ArrayList files = new ArrayList();
	        				boolean foundFolders = false;
	        				for(Object o : items){
	        					isDir = doc.getItem((Integer)o).isDirectory();
	        					if(isDir) foundFolders = true;
	        					else files.add(doc.getItem((Integer)o)); //Only allow files
	        				}
	        				// Folders in the selection stay where they are, and a toast reports
	        				// that they were skipped.
	        				if(foundFolders) Toast.makeText(context, R.string.skip_folders, Toast.LENGTH_SHORT).show();
	        				
	        				moveFilesInBackground(files, targetFile);
	        				// The background task refreshes the UI when it finishes. This flag
	        				// skips both refreshGallery below and resetChildStates in the finally
	        				// block.
	        				doRefresh = true;
	        			}
	        			else if(targetFile.isDirectory()){
	        				// Folder targets are compared by path: the DropboxManager instance
	        				// path is the export icon, the export dir is the share icon, and any
	        				// other folder gets a real move.
	        				if(AppUtils.isSamePath(targetFile.getAbsolutePath(), DropboxManager.getInstance())){
	        					//Case: Drop is on export icon
	        					((ScanWritrMain)AppState.getActivity()).exportItems(items);
	        				}
	        				else if(AppUtils.isSamePath(targetFile.getAbsolutePath(), AppUtils.getExportDir())){
	        					//Case: Drop is on Share icon
	        					((ScanWritrMain)AppState.getActivity()).shareItems(items);
	        				}
	        				else {
		        				//Move files into folder, refresh target folder
		        				doc.refreshItem(targetFile.getAbsolutePath());
		        				moveFilesToFolder(doc, items, targetFile);
		        				
		        				AppState.showMessage("Moved selection to " + AppUtils.getDisplayName(targetFile));
	        				}
	        			
	        				AppState.dismissDialogs();
	        			}
	        			
	        			if(!doRefresh){
	        				AppState.refreshGallery(false);
	        			}
	        		}
	    		}
	    		// Reorder files
	        	else if (toPosition > -1) {
	        		// With a document open, reordering moves its pages; otherwise it reorders
	        		// entries in the folder index. The document is marked modified only when
	        		// moveItems reports a change.
	        		FileTextExtractor openDocument = AppState.getOpenDocument();
	        		final FolderIndex queue = AppUtils.getIndexDatabase();
	        		if(openDocument != null){
	        			DocumentPages pages = new DocumentPages(openDocument);
	        			if(pages.moveItems(items, toPosition)){
		        			AppState.setDocumentModified(true);
		        		}
	        			AppState.refreshGallery(false);
	    			}
	    			else if(queue != null){
	    				int insertAt = toPosition;
	    				
	    				// Shift the indices by the offset
	    				if(AppUtils.hasIndexOffset()){
	    					// Gallery positions are shifted by the index offset to get index
	    					// positions. Example: with offset 2, toPosition 5 and dragged [3, 4]
	    					// become insertAt 3 and items [1, 2].
	    					int subtractIndex = AppUtils.getIndexOffset();
	    					insertAt -= subtractIndex;
	    					
	    					// A new list is built, so draggedItems itself keeps gallery positions.
	    					ArrayList newItems = new ArrayList();
	    					int s = items.size();
	    					for(int i = 0; i < s; ++i){
	    						newItems.add((Integer)items.get(i) - subtractIndex);
	    					}
	    					items = newItems;
	    				}
	    				
	    				queue.moveItems(items, insertAt);    				
	    				queue.save();
	    				AppState.refreshGallery(false);
	    			}
	        	}
	        	else if(droppedAfterLast){
	        		
	        		FileTextExtractor openDocument = AppState.getOpenDocument();
	        		final FolderIndex queue = AppUtils.getIndexDatabase();
	    			if(openDocument != null){
	        			DocumentPages pages = new DocumentPages(openDocument);
	        			// Inserting at the page count puts the moved pages at the end.
	        			if(pages.moveItems(items, pages.getCount())){
		        			AppState.setDocumentModified(true);
		        		}
	    				AppState.refreshGallery(false);
	    			}
	    			else if(queue != null){
	    				// Shift the indices by the offset
	    				if(AppUtils.hasIndexOffset()){
	    					ArrayList newItems = new ArrayList();
	    					int s = items.size();
	    					for(int i = 0; i < s; ++i){
	    						// Same offset shift as in the gap case; no insert index is needed
	    						// because moveItemsToEnd appends.
	    						newItems.add((Integer)items.get(i) - AppUtils.getIndexOffset());
	    					}
	    					items = newItems;
	    				}
	    				
	    				queue.moveItemsToEnd(items);		
	    				queue.save();
	    				AppState.refreshGallery(false);
	    			}
	        	}
    		}
        	
    	}
    	catch(Throwable e){
    		AppUtils.logException(e);
		}
    	finally {
    		if(!doRefresh){
    			resetChildStates();
    		}
    	}
    	
    }   
    
    // Moves the files into the target session in the background
	public final void moveFilesInBackground(final List files, final File targetSession) {
		// Processing mode stays on until onPostExecute clears it, which happens in both its
		// success and failure branches.
		AppState.setProcessing(true);
		new BackgroundTask() {
			@Override
			public Object doInBackground(Object[] params) {
				try{
					// Gathers each file to move. A document file contributes the files of each of
					// its extracted pages, and anything else goes through collectFiles.
					List allFiles = new ArrayList();
					for(Object o : files){
						// A document's pages go in with their files.
						if(AppUtils.isSwrdFile((File)o)){
							for(File page : new FileTextExtractor((File)o).getExtractedFiles()) allFiles.addAll(FileTextExtractor.getPageFiles(page));
						}
						else allFiles.addAll(AppUtils.collectFiles((File)o, true, true));
					}
					
					final File[] movedFiles = new File[allFiles.size()];
					allFiles.toArray(movedFiles);
					
					// Files land in the target session's output dir. If that directory does not
					// exist, nothing moves and false reaches onPostExecute, which shows the
					// copy/move error.
					FileTextExtractor extractor = new FileTextExtractor(targetSession);
					File targetFile = extractor.getOutputDir();
					if(targetFile.exists()){
						AppUtils.moveFiles(targetFile, movedFiles, false);
						
						// Reloading and saving the pages adds the newly moved files to the
						// session's page list before caches are cleared and the session is saved.
						DocumentPages pages = new DocumentPages(extractor);
						pages.reload();
						pages.save();
						
						AppUtils.clearCache();
						extractor.save();
						return true;
					}
					else return false;
					
				} catch(Throwable e){
					AppUtils.logException(e);
					return false;
				}
			}

			@Override
			public void onPostExecute(Object result) {
				try
				{
					// Originals are removed only after a successful move: folders recursively,
					// files only when canDelete allows, and tracked cloud copies permanently. Then
					// OCR indexing of the session starts, the selection and dialogs close, and the
					// session is uploaded.
					if((Boolean) result){
						for (Object file : files) {
							File f = (File) file;
							if (f.exists()) {
								if (f.isDirectory())
									AppUtils.deleteRecursively(f);
								else if (AppUtils.canDelete(f)) {
									AppUtils.deleteFile(f);
									
									if(FileTransferUtils.isCloudEnabled() && FileTransferUtils.isTracked(f)) {
										FileTransferUtils.deletePermanently(f);
									}
								}
							}
						}
						
						OcrIndexService.startUpdateFile(AbxDraggableGridView.this.getContext(), targetSession.getAbsolutePath());
						
						AppState.setProcessing(false);
						AppState.endSelectionMode();
						AppState.dismissDialogs();
						FileTransferUtils.uploadFile(AbxDraggableGridView.this.getContext(), targetSession);
					}
					else{
						AppState.setProcessing(false);
						AppState.showMessageRes(R.string.error_copy_move);
					}
					// Runs for both outcomes, since performDrop skipped its own refresh for this
					// path.
					AppState.refreshGallery(false);
				} catch(Throwable e){
					AppUtils.logException(e);
				}
			}
		}.execute(new Void[0]);
	}
	

    
    // ---------------------------------------------
    // *** Drag view Methods    
    public void moveDragView(int left, int top, int right, int bottom, int position)
    {
    	try
    	{
    		// The drag view may be absent; the grid is invalidated anyway so it redraws.
    		if(dragView != null){
    			dragView.updatePosition(left, top, right, bottom, position);
    		}
    		invalidate();
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
   
    public final void init()
    {
    	try
    	{
    		// The scroller is created before any scroll call can reach it, and scrollStep is
    		// converted to pixels once here.
    		autoScroller = new AutoScroller(this);
            
            scrollStep = AppUtils.dpToPx(context, 20);
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
   
    
    /**
     * Resets the drop state and records the dragged positions. It then marks the pressed view, and
     * every visible child at a dragged position, as dragging. The drag image is the shared folder
     * icon for directories and the view's thumbnail otherwise; a border is drawn only for
     * non-folder images. Children outside the visible range are not marked here.
     */
    public void startDrag(GalleryItemView view, int pressedPosition) 
    {   
    	try
    	{
    		toPosition = -1;
            fromPosition = -1;
        	this.pressedPosition = pressedPosition;
        	this.draggedItems = getSelectionIndices(pressedPosition);
        	droppedAfterLast = false;
        	hoverPosition = -1;
        	
             if (view != null) { 
             	
             	view.setPressed(false);
             	view.setDragging(true, true);
             	GalleryItemView gv;
             	for(int i = 0; i < getChildCount(); ++i){
             		gv = (GalleryItemView)getChildAt(i);
             		if(draggedItems.contains(gv.getPosition())){
             			gv.setPressed(false);
                     	gv.setDragging(true, true);
             		}
             	}
                 
                 File f = new File(view.getTwfFile());
                 
                 // Folders are shown with the folder icon
                 if(f.isDirectory()) {
                 	draggedBitmap = AbxDraggableGridView.folderBitmap;
                 }
                 else draggedBitmap = view.getBitmap();
                                  
                 
                 if(draggedBitmap != null) {
                 	dragView.setBitmap(draggedBitmap);
                 }
                 else dragView.setBitmap(null);
                 
                 dragView.setDrawBorder(draggedBitmap != AbxDraggableGridView.folderBitmap);
             }
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }    
    
    public void scrollDown(){
    	try
    	{
    		autoScroller.scrollDown();
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
    
    public void scrollUp(){
    	try
    	{
    		autoScroller.scrollUp();
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
    
    public void stopScrolling(){
    	try
    	{
    		autoScroller.stopScrolling();
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }
    
    /**
     * Clears dragging state and indicator lines on visible children only; performDrop calls it
     * after each drop except the background session move.
     */
    public final void resetChildStates(){
    	try
    	{
    		GalleryItemView v = null;
	    	for(int i = 0; i < getChildCount(); ++i){
	    		v = (GalleryItemView)this.getChildAt(i);
	    		if(v.isDragging()) v.setDragging(false, true);
	    		if(v.hasRearIndicator()) v.setRearIndicator(false, false, false);
	    		if(v.hasFrontIndicator()) v.setFrontIndicator(false, false);
	    	}
    	}catch(Throwable e){
    		AppUtils.logException(e);
    	}
    }

    /**
     * Runs a repeating scroll loop. scrollUp or scrollDown sets a direction and starts the loop if
     * it is not running, and each pass scrolls by scrollStep and reschedules itself while a
     * direction is set. stopScrolling only clears the directions, so the loop ends on its next
     * pass, which clears running. All flag changes happen under lock.
     */
    public class AutoScroller 
    {
    	/**
    	 * The no-argument Handler binds to the looper of the thread that creates the scroller, so
    	 * that thread needs a looper.
    	 */
    	public Handler handler = new Handler();
    	/**
    	 * Prevents a second loop from starting; schedule sets it, and it is cleared when a pass
    	 * finds no direction or fails.
    	 */
    	public boolean running = false;
    	public AbxDraggableGridView owner;
    	public Object lock = new Object();
    	public boolean scrollingUp = false;
    	public boolean scrollingDown = false;
    	
    	
    	public AutoScroller(AbxDraggableGridView target) 
    	{
    		try
    		{
    			owner = target;
    		}catch(Throwable e){
        		AppUtils.logException(e);
        	}
    	}
    	
    	/**
    	 * Hops from the handler callback onto the UI thread. A failure clears running, so the next
    	 * scrollUp or scrollDown can restart the loop.
    	 */
    	public Runnable postRunner = new Runnable() {
    		public void run() {
    			synchronized(lock) {
    				try
    				{
    					AppState.getActivity().runOnUiThread(scrollRunner);
    				}catch(Throwable e){
    					running = false;
        			}
    			}
    		}
    	};
    	 
    	/**
    	 * smoothScrollBy with a zero duration shifts the list by scrollStep pixels, negative for
    	 * up. scrollStep is the enclosing grid's field.
    	 */
    	public Runnable scrollRunner = new Runnable() {
    		public void run() 
    		{    			
    			synchronized(lock)
    			{		
    				try
    				{
    					// Do the scroll
						if (scrollingUp) 
							owner.smoothScrollBy(-1 * scrollStep, 0);
						else if(scrollingDown)
							owner.smoothScrollBy(scrollStep, 0);
						
						// If scrolling should continue, schedule another scroll, otherwise stop scrolling
						if (scrollingUp || scrollingDown) 
							schedule();
						else running = false;
						
    				}catch(Throwable e){
    					running = false;
        			}
    				
    			}
    		}
    	};
    	
    	
    	/**
    	 * Posts postRunner after 1 ms, which hops to the UI thread, so passes repeat about as fast
    	 * as the handler and UI thread allow.
    	 */
    	public final void schedule() 
    	{
    		try
    		{
    			running = true;
    			handler.postDelayed(postRunner, 1);
    		}catch(Throwable e){
        		AppUtils.logException(e);
        	}
    	}
    	
    	public void scrollDown() 
    	{
    		try
    		{    		
    			synchronized(lock)
    			{
    				scrollingUp = false;
    				scrollingDown = true;
    				if (!running) {
    					schedule();
    				}
    			}
    		}catch(Throwable e){
        		AppUtils.logException(e);
        	}
    	}
    	
    	public void scrollUp() 
    	{
    		try
    		{
    			synchronized(lock)
    			{
    				scrollingUp = true;
    				scrollingDown = false;
    				if (!running) {
    					schedule();
    				}
    			}
    		}catch(Throwable e){
        		AppUtils.logException(e);
        	}
    	}
    	
    	/**
    	 * The loop keeps its running flag until its next pass sees both directions false.
    	 */
    	public void stopScrolling() 
    	{
    		try
    		{
    			synchronized(lock)
    			{
    				scrollingUp = false;
    				scrollingDown = false;
    			}
    		}catch(Throwable e){
        		AppUtils.logException(e);
        	}
    	}
    }  

}
