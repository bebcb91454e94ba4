/*
 * Builds a horizontal bar of toggle tabs, each tied to a view that appears in one shared drop-down
 * PopupWindow below the bar. addTabs wraps each supplied view in a container and adds a matching
 * ToggleButton. The two lists grow in step, so a button's tag is also its container's index. A tab
 * click unchecks the previous tab, records the position and calls updatePopupState, which opens,
 * closes or swaps the popup; a swap dismisses first and reopens from onDismiss. Content views that
 * implement PopupContent get onShow and onHide as their container appears and disappears.
 */
package com.lordetor.android.activity.statisticanalysis;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lordetor.android.R;

import java.util.ArrayList;

/**
 * 筛选标签栏，点击标签时在下方弹出对应的筛选视图
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {
	/**
	 * Appended together with tabContainers in addTabs, so equal indices in the two lists belong to
	 * the same tab.
	 */
	private ArrayList<ToggleButton> tabButtons = new ArrayList<ToggleButton>();
	private ArrayList<RelativeLayout> tabContainers = new ArrayList<RelativeLayout>();
	private Context context;
	private final int initialValue = 0;
	private PopupWindow popupWindow;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The tab clicked last; updatePopupState reads its checked state, so it must be set before
	 * that call.
	 */
	private ToggleButton checkedButton;
	private ArrayList<String> titles = new ArrayList<String>();
	/**
	 * Index of the tab whose container is showing or is about to be shown; showPopup and
	 * onPopupContentHidden both read it.
	 */
	private int selectedPosition;
	private OnButtonClickListener buttonClickListener;

	public ExpandTabView(Context context) {
		super(context);
		init(context);
	}

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setTabText(String text, int position) {
		// Positions at or past the number of tabs are ignored; a negative position makes
		// ArrayList.get throw.
		if (position < tabButtons.size()) {
			ToggleButton tButton = tabButtons.get(position);
			tButton.setText(text);
		}
	}

	public void setTitle(String title) {
	}

	public String getTabText(int position) {
		// Returns an empty string when the position is out of range or the button has no text.
		if (position < tabButtons.size() && tabButtons.get(position).getText() != null) {
			return tabButtons.get(position).getText().toString();
		}
		return "";
	}

	public void addTabs(ArrayList<String> titles, ArrayList<View> views) {
		if (this.context == null) {
			return;
		}
		LayoutInflater obj = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.titles = titles;
		RelativeLayout containerRelat;
		ToggleButton tab;
		int i = 0;
		// titles must hold at least as many entries as views, since titles.get(i) is read for each
		// view.
		for (i = 0; i < views.size(); i++) {
			containerRelat = new RelativeLayout(this.context);
			// Each container is 70% of the screen height, e.g. 1344 px on a 1920 px tall screen.
			int popheight = (int) (this.screenHeight * 0.7);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, popheight);
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			containerRelat.addView(views.get(i), lp);
			this.tabContainers.add(containerRelat);

			containerRelat.setTag(initialValue);

			tab = (ToggleButton) obj.inflate(R.layout.choosebar_toggle_button, this, false);
			this.addView(tab);
			TextView tempView1 = new TextView(this.context);
			tempView1.setBackgroundResource(R.drawable.choosebar_line);
			// A 2 px divider goes only between tabs, so three views give two dividers.
			if (i < views.size() - 1) {
				this.addView(tempView1, new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT));
			}

			this.tabButtons.add(tab);

			// 注意：这一句一定要返回tab给parent容器，否则，当点击tab时，不会得到对应的int值，会一直是默认值！
			tab.setTag(this.tabButtons.size() - 1);

			tab.setText(this.titles.get(i));

			// A click on the container that its content does not consume closes the popup and
			// unchecks the tab.
			containerRelat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					collapse();
				}
			});

			containerRelat.setBackgroundColor(this.context.getResources().getColor(R.color.popup_main_background));

			tab.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// ToggleButton flips its own checked state before this listener runs, so
					// isChecked reports the state after the click.
					ToggleButton tButton = (ToggleButton) v;
					if (checkedButton != null && checkedButton != tButton) {
						checkedButton.setChecked(false);
					}

					checkedButton = tButton;

					selectedPosition = (Integer) checkedButton.getTag();

					updatePopupState();

					// The listener hears only clicks that open a tab, not clicks that close it.
					if (buttonClickListener != null && tButton.isChecked()) {
						buttonClickListener.onButtonClick(selectedPosition);
					}
				}
			});
		}
	}

	private void updatePopupState() {
		// The popup is created once at full screen size and reused for every tab by swapping its
		// content view.
		if (this.popupWindow == null) {
			this.popupWindow = new PopupWindow(tabContainers.get(this.selectedPosition), this.screenWidth, this.screenHeight);
			this.popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
			this.popupWindow.setFocusable(false);
			this.popupWindow.setOutsideTouchable(true);
		}

		if (this.checkedButton.isChecked()) {
			if (!this.popupWindow.isShowing()) {
				showPopup(this.selectedPosition);
			} else {
				// If the popup window is already showing, let it dismiss first.
				// After the popup window is totally dismissed, it will be showed
				// again by the ExpandTabView.onDismiss() called by
				// PopupWindow.OnDismissListener.
				int newPosition = this.selectedPosition;
				// selectedPosition briefly points at the container now showing, so
				// onPopupContentHidden hides the old content; it is then restored to the clicked
				// tab for onDismiss to open.
				this.selectedPosition = this.tabContainers.indexOf(this.popupWindow.getContentView());
				onPopupContentHidden();
				this.selectedPosition = newPosition;
				this.popupWindow.setOnDismissListener(this);
				this.popupWindow.dismiss();
			}
		} else {
			// An unchecked tab closes the popup if it is open and tells its content it is hidden.
			if (this.popupWindow.isShowing()) {
				this.popupWindow.dismiss();
				onPopupContentHidden();
			}
		}
	}

	private void showPopup(int tabPosition) {
		// The content is the first child of the container, the view that addTabs added.
		View popupContent = this.tabContainers.get(this.selectedPosition).getChildAt(0);
		if (popupContent instanceof PopupContent) {
			PopupContent pContent = (PopupContent) popupContent;
			pContent.onShow();
		}

		if (this.popupWindow.getContentView() != this.tabContainers.get(tabPosition)) {
			this.popupWindow.setContentView(this.tabContainers.get(tabPosition));
		}
		this.popupWindow.showAsDropDown(this, 0, 0);
	}

	/**
	 * Returns true only when a showing popup was closed; the activity's back handler uses this to
	 * decide whether to finish.
	 */
	public boolean collapse() {
		boolean shown = false;
		if (this.popupWindow != null) {
			if (this.popupWindow.isShowing()) {
				this.popupWindow.dismiss();
				onPopupContentHidden();

				if (this.checkedButton != null) {
					this.checkedButton.setChecked(false);
				}
				shown = true;
			}
		}
		return shown;
	}

	private void onPopupContentHidden() {
		View popupContent = this.tabContainers.get(this.selectedPosition).getChildAt(0);
		if (popupContent instanceof PopupContent) {
			PopupContent pContent = (PopupContent) popupContent;
			pContent.onHide();
		}
	}

	private void init(Context context) {
		this.context = context;
		// The context must be an Activity, or the cast throws. Screen size is read once here and
		// later sizes the popup and the containers.
		this.screenWidth = ((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();
		this.screenHeight = ((Activity) this.context).getWindowManager().getDefaultDisplay().getHeight();
		this.setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	public void onDismiss() {
		// Runs only after a tab swap, because the listener is set just before that dismiss and
		// cleared here; other dismissals do not reopen the popup.
		showPopup(this.selectedPosition);
		this.popupWindow.setOnDismissListener(null);
	}

	public void setOnButtonClickListener(OnButtonClickListener buttonClickListener) {
		this.buttonClickListener = buttonClickListener;
	}

	public interface OnButtonClickListener {
		public abstract void onButtonClick(int selectedPosition);
	}
}
