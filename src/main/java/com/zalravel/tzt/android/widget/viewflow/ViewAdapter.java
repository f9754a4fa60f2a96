/*
 * Builds the pages of a swipeable flow, one for each entry of the id array. Each page shows a
 * drawable chosen by that entry. The page whose entry equals the last id also gets a button that
 * calls the activity's ChangePage. getView builds every page new from the activity, Rect and
 * position tag given to the constructor.
 */
package com.zalravel.tzt.android.widget.viewflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalravel.tzt.android.app.BaseActivity;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;

public class ViewAdapter extends BaseAdapter {
	
	private int[] ids;
	private View[] views;
	private Rect rect;
	String posTag ="";

	private BaseActivity pActivity;
	protected int nDefPageType;

	protected LayoutInflater mInflater;
	
	float	m_nDensity	=1;

	public ViewAdapter(BaseActivity activity, int[] actions, Rect rect, boolean btopbar, int barheight, int nPos,String posTag) {
		this.pActivity = activity;
		this.ids = actions;
		this.views = new View[actions.length];
		this.rect = rect;
		
		if (nPos<0) nPos=0;

		// A negative nPos has already been clamped to 0. With at most one id, the first entry is
		// used whatever nPos is.
		nDefPageType = ids[ids.length <= 1 ? 0 : nPos];
		this.mInflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();
		m_nDensity = dm.density;	
		this.posTag = posTag;
	}

	@Override
	public int getCount() {
		
		return ids.length;
		
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One page: a vertical layout that holds the page image and, on the final page, a start button
	 * pulled up over it.
	 */
	class AdvBitmap extends LinearLayout {
		private ImageView imgStartToGo;
		private ImageView initImage;
		
		
		boolean bShowMZTK= false;

		int nPageType;
		int dotheight;
		public AdvBitmap(Context context) {
			super(context);
		}

		/**
		 * Only this constructor runs onInit, so only pages built through it have content. The
		 * other two leave the layout empty.
		 */
		public AdvBitmap(Context activity, int nPageType, int dotheight) {
			super(activity);
			this.nPageType = nPageType;
			this.dotheight = dotheight;
			onInit();
		}


		public AdvBitmap(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public void onInit() {
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			setOrientation(VERTICAL);


			initImage = new ImageView(pActivity);
			initImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			String rsid="";
			// Types 0 to 4 each have their own drawable name, and any other type falls back to the
			// welcome image.
			switch (nPageType) {
			case 0:
				rsid = "tzt_adv0";
				break;
			case 1:
				rsid = "tzt_adv1";
				break;
			case 2:
				rsid = "tzt_adv2";
				break;
			case 3:
				rsid = "tzt_adv3";
				break;
			case 4:
				rsid = "tzt_adv4";
				break;
			default:
				rsid = "tzt_welcomeimg";
				break;
			}
			int id = TztDealSystemView.getDrawableID(pActivity,rsid);
			initImage.setBackgroundResource(id);
			addView(initImage);
			// the last page gets the "start" button
			if(nPageType == ids[ids.length-1]){
		        imgStartToGo = new ImageView(pActivity);
		        imgStartToGo.setBackgroundResource(TztDealSystemView.getDrawableID(this.getContext(), "tzt_starttogo"));
				addView(imgStartToGo);
				
				int h = 0;
				try {  
			        Bitmap bitmap = BitmapFactory.decodeResource(pActivity.getResources(), TztDealSystemView.getDrawableID(this.getContext(), "tzt_starttogo"));  
			        // Scales the button to half the rect width while keeping its aspect ratio. For
			        // example, a 200x60 bitmap with a 720-wide rect gives width 360 and h =
			        // 60*720/400 = 108.
			        h = bitmap.getHeight()*rect.width()/(bitmap.getWidth()*2);
			    } catch (Exception e) {  
			    	// Used when decoding or measuring throws, for example when no bitmap comes
			    	// back. For a 720-wide rect this gives 90.
			    	h = rect.width()/8;
			    }  
				LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(rect.width()/2, h);
				// A negative top margin moves the button up onto the image. With "bottom", width
				// 720 and h 108 the margin is -(90+108) = -198; for any other tag it is minus half
				// the rect height.
				if(posTag.equals("bottom"))
					dotlp.setMargins(0, -(rect.width()/8+h), 0, 0);
				else
					dotlp.setMargins(0, -rect.height()/2, 0, 0);
				imgStartToGo.setLayoutParams(dotlp);
				imgStartToGo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						pActivity.ChangePage();
					}
				});
			}
			

			
		}


	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int nPageType = ids[position];
		// Ten density-independent units in pixels, so 20 at density 2. A new page is built on
		// every call and convertView is never reused.
		int dotheight = (int)(10 * m_nDensity);
		if (views == null) {
			views = new View[ids.length];
		}

		
		return new AdvBitmap(pActivity,  nPageType,dotheight);
	}

	

}
