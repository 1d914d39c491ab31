/*
 * Feeds a ListView with document download and upload tasks. Unfinished tasks come first, then a
 * divider row, then finished ones (state -1). setData splits the given lists into running and
 * completed lists and flattens them into data, which getView, getItem and the click handler index
 * into; count mirrors data's size. Progress callbacks find a running task by its keys and update
 * the model. For visible rows they resize the progress bar and text directly instead of rebinding
 * the list, and completion moves the task to the head of the finished group. Row buttons and the
 * static helpers turn user actions into Intents to DocUDService.
 */
package com.bradarel.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.model.DocDownInfo;
import com.bradarel.model.DocUpInfo;
import com.bradarel.service.io.DocUDService;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.TokenUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends BaseAdapter {
	/**
	 * Flattened rows shown by the list: every running item, then the string "Div" when
	 * completeData is non-empty, then every completed item. Because running items come first, an
	 * index into runingData is also that row's index in data, which the update methods rely on.
	 */
	List<Object> data ;
	/**
	 * Tasks whose state is not -1, with downloads ahead of uploads after setData.
	 */
	List<Object> runingData ;
	/**
	 * Tasks with state -1; removeToComplete inserts at index 0, so the newest completion is listed
	 * first.
	 */
	List<Object> completeData ;
	Context mContext ;
	LayoutInflater inflater;
	/**
	 * Cached size of data returned by getCount. Every method that changes data resets it before
	 * notifyDataSetChanged; otherwise the list would ask for rows that no longer exist or miss new
	 * ones.
	 */
	int count ;
	/**
	 * Pixel width of the progress frame, 0 until the first pre-draw listener in getView measures
	 * it; refreshDown and refreshUp skip resizing the bar while it is still 0.
	 */
	int widgetWidth ;
	public TaskAdapter(Context context){
		mContext = context;
		inflater = LayoutInflater.from(context);
		runingData = new ArrayList<Object>();
		completeData = new ArrayList<Object>();
		data = new ArrayList<Object>();
		count = 0;
		widgetWidth = 0 ;
	}
	
	/**
	 * Rebuilds all three lists from scratch, treating a null list as empty. Example: downloads in
	 * states 1 and -1 plus one upload in state 2 give data = [down(1), up(2), "Div", down(-1)] and
	 * count 4.
	 */
	public void setData(List<DocDownInfo> downList,List<DocUpInfo> upList){
		completeData.clear();
		runingData.clear();
		data.clear();
		if(downList != null){
			for(DocDownInfo downInfo : downList){
				if(downInfo.getState() == -1){
					completeData.add(downInfo);
				}else{
					runingData.add(downInfo);
				}
			}
		}
		if(upList != null){
			for(DocUpInfo upInfo : upList){
				if(upInfo.getState() == -1){
					completeData.add(upInfo);
				}else{
					runingData.add(upInfo);
				}
			}
		}
		
		data.addAll(runingData);
		// The divider is added only when there is something below it, so with no completed tasks
		// data is just the running list.
		if(completeData.size() > 0){
			data.add("Div");
		}
		data.addAll(completeData);
		
		count = data.size();
		notifyDataSetChanged();
	}
	
	/**
	 * Running rows sit below runingData.size(), the divider sits exactly at runingData.size() and
	 * is ignored, and later positions map to completeData after skipping the divider. Example:
	 * with 2 running rows, position 4 removes completeData index 4 - (2 + 1) = 1. Out-of-range
	 * positions do nothing.
	 */
	public void remove(int position){
		if(position >= 0 && position < runingData.size() ){
			runingData.remove(position);
			data.remove(position);
			
			count = data.size();
			notifyDataSetChanged();
		}else if(position > runingData.size() && position < data.size()){
			// runingData is not changed in this branch, so the offset computed from its size still
			// lines up with data.
			completeData.remove(position - (runingData.size()+1));
			data.remove(position);
			
			count = data.size();
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Drops every finished task and the divider, leaving data equal to the running list.
	 */
	public void clearComplete(){
		completeData.clear();
		data.clear();
		data.addAll(runingData);
		count = data.size();
		notifyDataSetChanged();
	}
	
	/**
	 * Moves a running task to the top of the finished group and rebuilds data. The divider is
	 * always added here because completeData now has at least one entry. Positions outside the
	 * running range are ignored.
	 */
	private void removeToComplete(int position){
		if(position >= 0 && position < runingData.size() ){
			Object dataObject = runingData.get(position);
			runingData.remove(position);
			completeData.add(0,dataObject); 
			
			data.clear();
			data.addAll(runingData);
			data.add("Div");
			data.addAll(completeData);
			count = data.size();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Finds the running download matching file id, version and server code, stores the new state
	 * and rebinds the whole list. Index i doubles as the data index because running rows come
	 * first. If nothing matches, the list is still refreshed.
	 */
	public void updateDownState(long fileId, String version, String serverCode, int state) {
		Object dataObject = null;
		int size = runingData.size() ;
		for(int i=0 ; i < size ; ++i){
			dataObject = runingData.get(i);
			if(dataObject instanceof DocDownInfo){
				DocDownInfo docDownInfo = (DocDownInfo)dataObject;
				boolean fileIdEquals = (docDownInfo.getFileId() == fileId);
				boolean versionEquals = docDownInfo.getVersion().equals(version);
				boolean serverCodeEquals = docDownInfo.getServerCode().equals(serverCode);
				if(fileIdEquals && versionEquals && serverCodeEquals){
					docDownInfo.setState(state);
					runingData.set(i, docDownInfo);
					data.set(i, docDownInfo);
					break;
				}
			}
			// Cleared on every non-matching pass, so after the loop dataObject is non-null only
			// when the break fired.
			dataObject = null ;
		}
		notifyDataSetChanged();
	}

	/**
	 * Updates the downloaded size and, if the row is on screen, resizes its bar and text in place
	 * without notifyDataSetChanged, so the rest of the list is not rebound. Rows off screen pick
	 * up the new size the next time getView binds them.
	 */
	public void refreshDown(ListView lv, long fileId, String version,
			String serverCode, long downSize) {
		Object dataObject = null;
		int position = -1;
		int size = runingData.size() ;
		for(int i=0 ; i < size ; ++i){
			dataObject = runingData.get(i);
			if(dataObject instanceof DocDownInfo){
				DocDownInfo docDownInfo = (DocDownInfo)dataObject;
				boolean fileIdEquals = (docDownInfo.getFileId() == fileId);
				boolean versionEquals = docDownInfo.getVersion().equals(version);
				boolean serverCodeEquals = docDownInfo.getServerCode().equals(serverCode);
				if(fileIdEquals && versionEquals && serverCodeEquals){
					position = i ;
					break;
				}
			}
			dataObject = null ;
		}
		if(position != -1 && dataObject != null){
			ImageView iv_progress = null ;
			TextView txt_progressMsg = null ;
			DocDownInfo docDownInfo = (DocDownInfo)dataObject;
			docDownInfo.setDownloadSize(downSize);
			
			runingData.set(position, docDownInfo);
			data.set(position, docDownInfo);
			
			iv_progress = getProgressView(position,lv);
			if(iv_progress != null ){
				if(widgetWidth > 0){
					ViewGroup.LayoutParams lp = iv_progress.getLayoutParams();
					// Bar width scales widgetWidth by the fraction done: with widgetWidth 300,
					// file size 1000 and 250 downloaded, width = 300 / 1000 * 250 = 75 px. The
					// division is done in double so the ratio is not truncated to 0 as integer
					// division would.
					lp.width = (int) (((double) widgetWidth/docDownInfo.getFileSize())*downSize) ;
					iv_progress.setLayoutParams(lp);
				}
			}
			
			txt_progressMsg = getProgressMsgView(position,lv);
			if(txt_progressMsg != null ){
				String downloadSize = TokenUtils.formatSize(downSize);
				String fileSize = TokenUtils.formatSize(docDownInfo.getFileSize());
				String updatePD = downloadSize+"/"+fileSize;
				txt_progressMsg.setText(updatePD);
			}
		}
	}

	/**
	 * Marks the matching running download finished by setting downloaded size to file size and
	 * state to -1. removeToComplete then moves it below the divider and refreshes the list.
	 */
	public void completeDown(long fileId, String version, String serverCode) {
		Object dataObject = null;
		int position = -1;
		int size = runingData.size() ;
		for(int i=0 ; i < size ; ++i){
			dataObject = runingData.get(i);
			if(dataObject instanceof DocDownInfo){
				DocDownInfo docDownInfo = (DocDownInfo)dataObject;
				boolean fileIdEquals = (docDownInfo.getFileId() == fileId);
				boolean versionEquals = docDownInfo.getVersion().equals(version);
				boolean serverCodeEquals = docDownInfo.getServerCode().equals(serverCode);
				if(fileIdEquals && versionEquals && serverCodeEquals){
					position = i ;
					break;
				}
			}
			dataObject = null ;
		}
		if(position != -1 && dataObject != null){
			DocDownInfo docDownInfo = (DocDownInfo)dataObject;
			docDownInfo.setDownloadSize(docDownInfo.getFileSize());
			docDownInfo.setState(-1);
			
			runingData.set(position, docDownInfo);
			data.set(position, docDownInfo);
			
			removeToComplete(position);
		}
	}
	
	/**
	 * Upload counterpart of updateDownState, matching on task id and server code only.
	 */
	public void updateUpSate(int taskId, String serverCode, int state) {
		Object dataObject = null;
		int size = runingData.size() ;
		for(int i=0 ; i < size ; ++i){
			dataObject = runingData.get(i);
			if(dataObject instanceof DocUpInfo){
				DocUpInfo docUpInfo = (DocUpInfo)dataObject;
				boolean idEquals = (docUpInfo.getId() == taskId);
				boolean serverCodeEquals = docUpInfo.getServerCode().equals(serverCode);
				if(idEquals && serverCodeEquals){
					docUpInfo.setState(state);
					runingData.set(i, docUpInfo);
					data.set(i, docUpInfo);
					break;
				}
			}
			dataObject = null ;
		}
		notifyDataSetChanged();
		
	}

	/**
	 * Upload counterpart of refreshDown, matching on task id and server code and sizing bar and
	 * text from the uploaded size.
	 */
	public void refreshUp(ListView lv, int taskId,
			String serverCode, long uploadSize) {
		Object dataObject = null;
		int position = -1;
		int size = runingData.size() ;
		for(int i=0 ; i < size ; ++i){
			dataObject = runingData.get(i);
			if(dataObject instanceof DocUpInfo){
				DocUpInfo docDownInfo = (DocUpInfo)dataObject;
				boolean idEquals = (docDownInfo.getId() == taskId);
				boolean serverCodeEquals = docDownInfo.getServerCode().equals(serverCode);
				if(idEquals && serverCodeEquals){
					position = i ;
					break;
				}
			}
			dataObject = null ;
		}
		if(position != -1 && dataObject != null){
			ImageView iv_progress = null ;
			TextView txt_progressMsg = null ;
			DocUpInfo docUpInfo = (DocUpInfo)dataObject;
			docUpInfo.setUploadSize(uploadSize);
			
			runingData.set(position, docUpInfo);
			data.set(position, docUpInfo);
			
			iv_progress = getProgressView(position,lv);
			if(iv_progress != null ){
				if(widgetWidth > 0){
					ViewGroup.LayoutParams lp = iv_progress.getLayoutParams();
					// Example: widgetWidth 200, file size 4000 and 1000 uploaded give 200 / 4000 *
					// 1000 = 50 px.
					lp.width = (int) (((double) widgetWidth/docUpInfo.getFileSize())*uploadSize) ;
					iv_progress.setLayoutParams(lp);
				}
			}
			
			txt_progressMsg = getProgressMsgView(position,lv);
			if(txt_progressMsg != null ){
				String uploadSize1 = TokenUtils.formatSize(uploadSize);
				String fileSize1 = TokenUtils.formatSize(docUpInfo.getFileSize());
				String updatePD = uploadSize1+"/"+fileSize1;
				txt_progressMsg.setText(updatePD);
			}
		}
	}

	/**
	 * Upload counterpart of completeDown: uploaded size becomes file size, state -1, then the task
	 * moves to the top of the finished group.
	 */
	public void completeUp(int id, String serverCode) {
		Object dataObject = null;
		int position = -1;
		int size = runingData.size() ;
		for(int i=0 ; i < size ; ++i){
			dataObject = runingData.get(i);
			if(dataObject instanceof DocUpInfo){
				DocUpInfo docUpInfo = (DocUpInfo)dataObject;
				boolean idEquals = (docUpInfo.getId() == id);
				boolean serverCodeEquals = docUpInfo.getServerCode().equals(serverCode);
				if(idEquals && serverCodeEquals){
					position = i ;
					break;
				}
			}
			dataObject = null ;
		}
		if(position != -1 && dataObject != null){
			DocUpInfo docUpInfo = (DocUpInfo)dataObject;
			docUpInfo.setUploadSize(docUpInfo.getFileSize());
			docUpInfo.setState(-1);
			
			runingData.set(position, docUpInfo);
			data.set(position, docUpInfo);
			
			removeToComplete(position);
		}
	}
	
	/**
	 * Returns null for position -1 or for rows outside first..last visible position, since those
	 * rows have no child view. The child index is the distance from the first visible position
	 * plus one; for example, first visible 3 and position 5 read child 3. A tagged child gives the
	 * bar from its ViewHolder, and an untagged one falls back to a lookup by id.
	 */
	private ImageView getProgressView(int position, ListView lv){
		ImageView iv_progress = null ;
		if(position != -1){
			int visiblePosition = lv.getFirstVisiblePosition();
			int lastVisiblePosition =  lv.getLastVisiblePosition();
			if(position >=  visiblePosition && position <= lastVisiblePosition){
				int covertPosition = (position-visiblePosition)+1; 
				View v = lv.getChildAt(covertPosition);
				if(v != null){
					if(v.getTag() != null){
						ViewHolder holder = (ViewHolder) v.getTag();
						iv_progress = holder.iv_progress;
					}else{
						iv_progress = (ImageView)v.findViewById(R.id.iv_progress);
					}
				}
			}
		}
		return iv_progress ;
	}
	
	/**
	 * Same lookup as getProgressView, returning the progress text view instead of the bar.
	 */
	private TextView getProgressMsgView(int position,ListView lv){
		TextView txt_progressMsg = null ;
		if(position != -1){
			int visiblePosition = lv.getFirstVisiblePosition();
			int lastVisiblePosition =  lv.getLastVisiblePosition();
			if(position >=  visiblePosition && position <= lastVisiblePosition){
				int covertPosition = (position-visiblePosition)+1; 
				View v = lv.getChildAt(covertPosition);
				if(v != null){
					if(v.getTag() != null){
						ViewHolder holder = (ViewHolder) v.getTag();
						txt_progressMsg = holder.txt_progressMsg;
					}else{
						txt_progressMsg = (TextView)v.findViewById(R.id.tv_progressMsg);
					}
				}
			}
		}
		return txt_progressMsg ;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Positions come from the list and stay below count, which equals data's size after each
		// change.
		return data.get(position);
	}

	/**
	 * Row ids are plain positions, so they shift whenever rows above are removed or moved.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Type 1 is the divider at index runingData.size(); every other row is a task row of type 0.
	 * With no completed tasks that index is past the end and is never asked for.
	 */
	@Override
	public int getItemViewType(int position) {
		if(position == this.runingData.size()){
			return 1 ;
		}else{
			return 0 ;
		}
	}
	
	/**
	 * Two types let the list recycle divider and task views separately, so a convertView reaching
	 * the task branch was built there and carries a ViewHolder tag.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Divider rows need no binding; a recycled divider view is returned as is.
		if(getItemViewType(position) == 1){
			if(convertView == null){
				convertView = inflater.inflate(R.layout.layout_task_item_div, parent, false);
			}
		}else{
			ViewHolder holder ;
			// A new task row looks up each child once and stores them in its tag; recycled rows
			// reuse them.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_task_io_item, parent, false);
				holder.iv_icon = (ImageView)convertView.findViewById(R.id.iv_icon);
				holder.iv_icon_overlay = (ImageView)convertView.findViewById(R.id.iv_overlay_icon);
				holder.iv_progress = (ImageView) convertView.findViewById(R.id.iv_progress);
				holder.txt_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.txt_path = (TextView) convertView.findViewById(R.id.tv_path);
				holder.txt_state = (TextView) convertView.findViewById(R.id.tv_state);
				holder.txt_progressMsg = (TextView) convertView.findViewById(R.id.tv_progressMsg);
				holder.txt_operateTask = (TextView) convertView.findViewById(R.id.tv_operateTask);
				holder.layout_operate = (LinearLayout) convertView.findViewById(R.id.layout_task_operate);
				holder.layout_progress = (FrameLayout) convertView.findViewById(R.id.layout_progress);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Object dataObject = getItem(position);
			if(dataObject instanceof DocDownInfo){
				final DocDownInfo docDownInfo = (DocDownInfo) dataObject;
				String fileName = docDownInfo.getFileName();
				int fileIconResId = ImageUtils.getFileResId_48(mContext,fileName);
				holder.iv_icon.setImageResource(fileIconResId);
				holder.iv_icon_overlay.setImageResource(R.drawable.ico_overlay_update);
				holder.txt_name.setText(fileName);
				holder.txt_path.setText(docDownInfo.getServicePath());

				// Finished downloads hide the controls block; progress text, state and button are
				// not set, so whatever a recycled view held stays inside the hidden block.
				if(docDownInfo.getState() == -1){
					holder.layout_operate.setVisibility(View.GONE);
				}else{
					holder.layout_operate.setVisibility(View.VISIBLE);
					
					String downloadSize = TokenUtils.formatSize(docDownInfo.getDownloadSize());
					String fileSize = TokenUtils.formatSize(docDownInfo.getFileSize());
					String updatePD = downloadSize+"/"+fileSize;
					holder.txt_progressMsg.setText(updatePD);
					// The position is stored on the button so the shared itemClick can find the
					// task. It is reset on each bind because recycled views move between
					// positions.
					holder.txt_operateTask.setTag(position);
					holder.txt_operateTask.setOnClickListener(itemClick);
					
					// States outside 0 to 3 leave the state text and button label from this view's
					// previous binding.
					switch (docDownInfo.getState()) {
						case 0://出错
							holder.txt_state.setText(R.string.state_download_error);
							holder.txt_operateTask.setText(R.string.state_start);
							break;
						case 1://下载中
							holder.txt_state.setText(R.string.state_download_ing);
							holder.txt_operateTask.setText(R.string.state_stop);
							break;
						case 2://停止
							holder.txt_state.setText(R.string.state_download_stop);
							holder.txt_operateTask.setText(R.string.state_start);
							break;
						case 3://等待下载
							holder.txt_state.setText(R.string.state_download_wait);
							holder.txt_operateTask.setText(R.string.state_wait);
							break;
					}
					
					// Until one row has been laid out the frame width is unknown. A one-shot
					// pre-draw listener waits for measurement, sizes this row's bar, removes
					// itself and stores the width in widgetWidth for all later binds and refresh
					// calls. Each row bound before that first draw registers its own listener.
					if(widgetWidth == 0){
						final ViewHolder vh = holder;
						ViewTreeObserver vto = holder.layout_progress.getViewTreeObserver();
        		        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        		            @Override
        		            public boolean onPreDraw() {
        		            	int measuredWidth = vh.layout_progress.getMeasuredWidth();
        		            	ViewGroup.LayoutParams lp = vh.iv_progress.getLayoutParams();  
        		            	lp.width = (int) (((double) measuredWidth/docDownInfo.getFileSize())*docDownInfo.getDownloadSize());  
        		            	vh.iv_progress.setLayoutParams(lp);
        		                ViewTreeObserver vto2 = vh.layout_progress.getViewTreeObserver(); 
        		                vto2.removeOnPreDrawListener(this);
        		                widgetWidth = measuredWidth ;
        		                // Returning true lets the pending draw go ahead with the new bar
        		                // width.
        		                return true; 
        		            }
        		        });
					}else{
						 // widgetWidth is known, so the bar is sized at once with the same formula
						 // as refreshDown.
						 ViewGroup.LayoutParams lp = holder.iv_progress.getLayoutParams();
		            	 lp.width = (int) (((double) widgetWidth/docDownInfo.getFileSize())*docDownInfo.getDownloadSize());  
		            	 holder.iv_progress.setLayoutParams(lp);
					}
					
				}
				
			}else if(dataObject instanceof DocUpInfo){
				// Same binding as the download branch, using the upload overlay icon, upload state
				// strings and the uploaded size.
				final DocUpInfo docUpInfo = (DocUpInfo) dataObject;
				String fileName = docUpInfo.getFileName();
				int fileIconResId = ImageUtils.getFileResId_48(mContext,fileName);
				holder.iv_icon.setImageResource(fileIconResId);
				holder.iv_icon_overlay.setImageResource(R.drawable.ico_overlay_upload);
				holder.txt_name.setText(fileName);
				holder.txt_path.setText(docUpInfo.getServicePath());

				if(docUpInfo.getState() == -1){
					holder.layout_operate.setVisibility(View.GONE);
				}else{
					holder.layout_operate.setVisibility(View.VISIBLE);
					
					String uploadSize = TokenUtils.formatSize(docUpInfo.getUploadSize());
					String fileSize = TokenUtils.formatSize(docUpInfo.getFileSize());
					String updatePD = uploadSize+"/"+fileSize;
					holder.txt_progressMsg.setText(updatePD);
					holder.txt_operateTask.setTag(position);
					holder.txt_operateTask.setOnClickListener(itemClick);
					
					switch (docUpInfo.getState()) {
						case 0://出错
							holder.txt_state.setText(R.string.state_upload_error);
							holder.txt_operateTask.setText(R.string.state_start);
							break;
						case 1://上传中
							holder.txt_state.setText(R.string.state_upload_ing);
							holder.txt_operateTask.setText(R.string.state_stop);
							break;
						case 2://停止
							holder.txt_state.setText(R.string.state_upload_stop);
							holder.txt_operateTask.setText(R.string.state_start);
							break;
						case 3://等待上传
							holder.txt_state.setText(R.string.state_upload_wait);
							holder.txt_operateTask.setText(R.string.state_wait);
							break;
					}
					
					// Same lazy width measurement as for downloads; whichever row first runs its
					// listener sets widgetWidth.
					if(widgetWidth == 0){
						final ViewHolder vh = holder;
						ViewTreeObserver vto = holder.layout_progress.getViewTreeObserver();
        		        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        		            @Override
        		            public boolean onPreDraw() {
        		            	int measuredWidth = vh.layout_progress.getMeasuredWidth();
        		            	ViewGroup.LayoutParams lp = vh.iv_progress.getLayoutParams();  
        		            	lp.width = (int) (((double) measuredWidth/docUpInfo.getFileSize())*docUpInfo.getUploadSize());  
        		            	vh.iv_progress.setLayoutParams(lp);
        		                ViewTreeObserver vto2 = vh.layout_progress.getViewTreeObserver(); 
        		                vto2.removeOnPreDrawListener(this);
        		                widgetWidth = measuredWidth ;
        		                return true; 
        		            }
        		        });
					}else{
						 ViewGroup.LayoutParams lp = holder.iv_progress.getLayoutParams();
		            	 lp.width = (int) (((double) widgetWidth/docUpInfo.getFileSize())*docUpInfo.getUploadSize());  
		            	 holder.iv_progress.setLayoutParams(lp);
					}
					
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Shared listener for every row's operate button. It reads the position saved in the tag and
	 * looks up the task in data. The service is asked to start the task when it is in error or
	 * stopped (0 or 2) and to stop it when running (1). Waiting (3) and finished tasks do nothing
	 * here.
	 */
	final View.OnClickListener itemClick = new View.OnClickListener() {
        public void onClick(View view) {
           if(view.getTag() instanceof Integer){
        	   // The tag is the Integer set in getView, turned back into an int through its string
        	   // form.
        	   int position = Integer.valueOf(view.getTag().toString());
        	   Object dataObject = data.get(position);
        	   if(dataObject instanceof DocDownInfo){
        		   DocDownInfo docDownInfo = (DocDownInfo)dataObject;
        		   switch(docDownInfo.getState()){
        		   		case 0:
        		   			startDown(docDownInfo.getFileId(), docDownInfo.getVersion(), docDownInfo.getServerCode(), mContext);
        		   			break;
        		   		case 1:
        		   			stopDown(docDownInfo.getFileId(), docDownInfo.getVersion(), docDownInfo.getServerCode(), mContext);
        		   			break;
        		   		case 2:
        		   			startDown(docDownInfo.getFileId(), docDownInfo.getVersion(), docDownInfo.getServerCode(), mContext);
        		   			break;
        		   }
        	   }else if(dataObject instanceof DocUpInfo){
        		   DocUpInfo docUpInfo = (DocUpInfo)dataObject;
        		   switch(docUpInfo.getState()){
        		   		case 0:
        		   			startUp(docUpInfo.getId(), docUpInfo.getServerCode(), mContext);
        		   			break;
        		   		case 1:
        		   			stopUp(docUpInfo.getId(), docUpInfo.getServerCode(), mContext);
        		   			break;
        		   		case 2:
        		   			startUp(docUpInfo.getId(), docUpInfo.getServerCode(), mContext);
        		   			break;
        		   }
        	   }
           }
        }
    };
    
    /**
     * Asks DocUDService to add a download by passing the action, the ADD flag and the file id,
     * version and server code as extras. These are the same three values the download update
     * methods use to find a row.
     */
    public static void startDown (long fId, String version , String serverCode, Context context) {
		Intent ioServiceIntent = new Intent(context, DocUDService.class);
		ioServiceIntent.putExtra("DATA_ACTION",  "ACTION_DOWNLOAD");
		ioServiceIntent.putExtra("DATA_FLAG", "FLAG_ADD");
		ioServiceIntent.putExtra("DATA_FILEID",  fId);
		ioServiceIntent.putExtra("DATA_VERSION", version);
		ioServiceIntent.putExtra("DATA_SERVERCODE", serverCode);
		context.startService(ioServiceIntent);
    }

    /**
     * Same Intent as startDown but with the STOP flag.
     */
    public static void stopDown (long fId, String version , String serverCode, Context context) {
		Intent ioServiceIntent = new Intent(context, DocUDService.class);
		ioServiceIntent.putExtra("DATA_ACTION",  "ACTION_DOWNLOAD");
		ioServiceIntent.putExtra("DATA_FLAG", "FLAG_STOP");
		ioServiceIntent.putExtra("DATA_FILEID",  fId);
		ioServiceIntent.putExtra("DATA_VERSION", version);
		ioServiceIntent.putExtra("DATA_SERVERCODE", serverCode);
		context.startService(ioServiceIntent);
    }
    
    /**
     * Same Intent as startDown but with the DELETE flag.
     */
    public static void deleteDown (long fId, String version , String serverCode, Context context) {
		Intent ioServiceIntent = new Intent(context, DocUDService.class);
		ioServiceIntent.putExtra("DATA_ACTION",  "ACTION_DOWNLOAD");
		ioServiceIntent.putExtra("DATA_FLAG", "FLAG_DELETE");
		ioServiceIntent.putExtra("DATA_FILEID",  fId);
		ioServiceIntent.putExtra("DATA_VERSION", version);
		ioServiceIntent.putExtra("DATA_SERVERCODE", serverCode);
		context.startService(ioServiceIntent);
    }
	
    /**
     * Asks DocUDService to add an upload, identified by task id and server code as in
     * updateUpSate.
     */
    public static void startUp (int taskId , String serverCode, Context context) {
		Intent ioServiceIntent = new Intent(context, DocUDService.class);
		ioServiceIntent.putExtra("DATA_ACTION",  "ACTION_UPLOAD");
		ioServiceIntent.putExtra("DATA_FLAG", "FLAG_ADD");
		ioServiceIntent.putExtra("DATA_TASKID",  taskId);
		ioServiceIntent.putExtra("DATA_SERVERCODE", serverCode);
		context.startService(ioServiceIntent);
    }

    /**
     * Same Intent as startUp but with the STOP flag.
     */
    public static void stopUp (int taskId , String serverCode, Context context) {
		Intent ioServiceIntent = new Intent(context, DocUDService.class);
		ioServiceIntent.putExtra("DATA_ACTION",  "ACTION_UPLOAD");
		ioServiceIntent.putExtra("DATA_FLAG", "FLAG_STOP");
		ioServiceIntent.putExtra("DATA_TASKID",  taskId);
		ioServiceIntent.putExtra("DATA_SERVERCODE", serverCode);
		context.startService(ioServiceIntent);
    }
    
    /**
     * Same Intent as startUp but with the DELETE flag.
     */
    public static void deleteUp (int taskId , String serverCode, Context context) {
		Intent ioServiceIntent = new Intent(context, DocUDService.class);
		ioServiceIntent.putExtra("DATA_ACTION",  "ACTION_UPLOAD");
		ioServiceIntent.putExtra("DATA_FLAG", "FLAG_DELETE");
		ioServiceIntent.putExtra("DATA_TASKID",  taskId);
		ioServiceIntent.putExtra("DATA_SERVERCODE", serverCode);
		context.startService(ioServiceIntent);
    }
	 
	/**
	 * Child views of one task row, stored as the row's tag in getView and read back by
	 * getProgressView and getProgressMsgView.
	 */
	final class ViewHolder{
		/** 文件图标 */
		ImageView iv_icon;
		/**
		 * Small icon drawn over the file icon, set to the download or upload overlay.
		 */
		ImageView iv_icon_overlay;
		ImageView iv_progress;
		/** 文件名称、文件路径、文件状态、文件进度信息 */
		TextView txt_name, txt_path, txt_state,txt_progressMsg,txt_operateTask;
		/**
		 * Block holding state, progress and the operate button; hidden for finished tasks.
		 */
		LinearLayout layout_operate;
		/**
		 * Frame whose measured width becomes widgetWidth, the bar's full-progress width.
		 */
		FrameLayout layout_progress ;
	}

	
}
