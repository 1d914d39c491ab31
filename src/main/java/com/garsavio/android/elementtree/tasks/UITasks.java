/*
 * Packages single view operations (click, scroll, set text, set progress, select item) as Task
 * objects that the perform methods hand to Task.execute together with the target view. Each task
 * calls signalDone after its action so a caller waiting on the task can continue. Screenshot
 * capture builds drawing caches for a list of elements, either by posting a task to the first
 * element's view and waiting up to Task.TIMEOUT or by running it on the calling thread. The caches
 * are then combined into one bitmap, compressed in the requested format and quality, and the
 * bitmaps recycled.
 */
package com.garsavio.android.elementtree.tasks;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsavio.android.AndroidElement;
import com.garsavio.android.drawing.DrawingCache;
import com.garsavio.android.drawing.ImageUtil;
import com.garsavio.util.ElementUtil;
import com.garsavio.util.Log2;
import com.garsavio.util.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UITasks {
	/**
	 * Holds the target view; subclasses act on it in run and must call signalDone.
	 */
	public abstract static class UITask extends Task {
		View view;
		public UITask(View view) {
			this.view = view;
		}
	}
	
	public static class PerformClickTask extends UITask {

		public PerformClickTask(View v){
			super(v);
		}

		@Override
		public void run() {
			view.performClick();
			signalDone();
		}		
	}

	
	public static class ScrollTask extends UITask {			
		int x, y;
		View scrollView;
		/**
		 * When true, x and y are offsets from the current scroll position; when false, they are an
		 * absolute position.
		 */
		boolean relative = false;

		protected ScrollTask(View view, int x, int y, boolean relative){
			super(view);
			this.x = x;
			this.y = y;
			this.scrollView = view;
			this.relative = relative;
		}
		
		@Override
		public void run() {	
			if(!relative)
				scrollView.scrollTo(x, y);
			else
				scrollView.scrollBy(x, y);
			
			signalDone();
		}
	}
	
	public static class SetSeekBarProgressTask extends UITask{
		Integer progress;
		
		public SetSeekBarProgressTask(View view, Double progres) {
			super(view);
			// Rounds down before the int conversion: 42.9 becomes 42 and -0.5 becomes -1; a null
			// value throws here in the constructor.
			progress = Double.valueOf(Math.floor(progres)).intValue();
		}

		@Override
		public void run() {
			SeekBar seekbar= (SeekBar)view;
			if (seekbar != null){
				seekbar.setProgress(progress);
			}
			signalDone();
		}
		
	}
	
	public static class SetTextTask extends UITask{
		
		String text;
		public SetTextTask(View view, String text) {
			super(view);
			this.text=text;
		}		
		
		@Override
		public void run() {
			((TextView)view).setText(text);
			signalDone();
		}		
		
	}
	
	public static class SetSelectedItemTask extends UITask{
		Integer position;
		public SetSelectedItemTask(View view, Integer position) {
			super(view);
			this.position = position;
		}

		@Override
		public void run() {
			AdapterView listView = (AdapterView)(view);
			// Positions past the end are ignored; with 5 items, position 5 leaves the selection
			// unchanged.
			if ( listView.getCount() > position)
			listView.setSelection(position);
			
			signalDone();
		}		
	}
	
	public static class ScrollToIndexTask extends UITask{
		int index;
		
		public ScrollToIndexTask(View view, int index) {
			super (view);
			this.index = index;
		}
		
		@Override
		public void run() {
			ListView listView= (ListView)(view);
			
			if(listView!=null){
				// Offset 0 puts the chosen item at the top edge of the list.
				listView.setSelectionFromTop(index, 0);
			}						
			
			signalDone();
		}		
	}
	
	static class GetDrawingCacheTask extends Task{
		List elements;
		int quality;
		String format;
		ArrayList drawingCaches = null;

		public GetDrawingCacheTask(List elements, String format, int quality) {
			this.elements = elements;
			this.quality = quality;
			this.format = format;
		} 
		
		private ArrayList buildDrawingCaches() {
			ArrayList list = new ArrayList();
			Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				AndroidElement element = (AndroidElement) iter.next();
				DrawingCache drawingCache = ImageUtil.getDrawingCache(element); 
				// Elements without a drawing cache are skipped, so the list can be shorter than
				// elements.
				if(drawingCache != null)
					list.add(drawingCache);				
			}
			return list;
		}
		
		public ArrayList getDrawingCaches() {
			return drawingCaches;
		}
		
		@Override
		public void run() {
			try {
				drawingCaches = buildDrawingCaches();
			} 
			catch(Exception e) {
				// A failure yields null rather than a partial list.
				drawingCaches = null;
				Log2.logException(e);
			} 
			finally {
				signalDone();
			}
				
		}
		
	}


	public static Task createScrollTask(View view, int x, int y) {
		// Always relative, so performScroll moves by (x, y); for example (0, 200) scrolls 200 px
		// further down from the current offset.
		return new ScrollTask(view, x, y, true);
	}

	public static Task createSetSeekBarProgressTask(View view, Double progres) {
		return new SetSeekBarProgressTask(view, progres);
	}

	public static Task createSetTextTask(View view, String text) {
		return new SetTextTask (view, text);
	}

	public static Task createScrollToIndexTask(View view, int index) {
		return new ScrollToIndexTask(view, index);
	}
	
	public static Task createSetSelectedItemTask(View view, int index) {
		return new SetSelectedItemTask (view, index);
	}
	
	public static Task createPerformClickTask(View view) {
		return new PerformClickTask (view);
	}
	
	private static ArrayList collectDrawingCaches(List elements, String format, int quality, boolean applySynchronously) {
		GetDrawingCacheTask drawingCacheTask = new GetDrawingCacheTask(elements, format, quality);
		if(applySynchronously == true){
			// Runs on the first element's view thread and waits up to Task.TIMEOUT; if the post
			// fails, no caches are built and the result stays null.
			if(Task.post(((AndroidElement) elements.get(0)).getView(), drawingCacheTask))
				drawingCacheTask.waitFor(Task.TIMEOUT);
		}
		else
		{
			// Builds the caches on the calling thread instead.
			drawingCacheTask.run();
		}	
		return drawingCacheTask.getDrawingCaches();	
	}
	
	/**
	 * captures a screenshot of the given elements and returns it encoded in the given format with the given quality  
	 */
	public static synchronized byte[] captureImages(List elements, String format, int quality, boolean applySynchronously) {
		// Synchronized on the class, so only one capture runs at a time.
		byte[] result = null;
		try {
			ArrayList drawingCaches = collectDrawingCaches(elements, format, quality, applySynchronously) ;
			Bitmap combinedImage = ImageUtil.combine(drawingCaches);
	    	// The caches are recycled once combined, since only the combined bitmap is needed from
	    	// here on.
	    	ImageUtil.recycle(drawingCaches);
	    	if(combinedImage != null) { 
	    		result = ImageUtil.compress(combinedImage, format,  quality);
	    		// Recycled after compression because only the encoded bytes are returned.
	    		combinedImage.recycle();
	    	}
		} catch (IOException e) {
			// Only IOException is caught; the result is then null.
			Log2.logException(e);
		}
		
		return result;
	}
	

	/**
	 * captures a screenshot of the given element and returns it encoded in the given format with the given quality  
	 */
	public static byte[] captureImage(AndroidElement element, String format, int quality, boolean applySynchronously) {				
		// Wraps the single element in a list so it takes the same path as a multi-element capture.
		return UITasks.captureImages(ElementUtil.toElementList(element), format,quality,applySynchronously);
	}

	public static void performClick(View view) {
		Task.execute(view, createPerformClickTask(view));
	}

	public static void performScrollToIndex(View view, int index) {
		Task.execute(view, createScrollToIndexTask(view, index));
	}
	
	public static void performScroll(View view, int x, int y) {
		Task.execute(view, createScrollTask(view, x, y));
	}

	public static void performSetText(View view, String text) {
		Task.execute(view, createSetTextTask(view, text));
	}
	
	public static void performSetSeekBarProgress(View view,Double progress) {
		Task.execute(view, createSetSeekBarProgressTask (view, progress));
	}

	public static void performSetSelectedItem(View view,int index) {
		Task.execute(view, createSetSelectedItemTask (view, index));
	}

}
