/*
 * A search bar widget made of a text field and a close button, with a suggestion popup on tablets.
 * Touching the bar reveals the field, focuses it and shows the keyboard. Each text change updates
 * the close button, notifies the query listener when the text differs from lastText, and on large
 * screens refreshes suggestions. An empty query lists SearchHistory entries; otherwise keywords
 * requested from SearchHistory arrive later as a JSON array. The editor action and suggestion taps
 * go through submitQuery. clearFocus hides the keyboard, drops the popup, collapses an empty field
 * and reports onSearchClose after a delay.
 */
package cn.brivovia.gamemanagerhd.fragment.search;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.CollapsibleActionView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.util.SearchHistory;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfSearchView extends LinearLayout implements CollapsibleActionView,
		View.OnClickListener, View.OnTouchListener {

	/**
	 * The text field of this instance.
	 */
	private SearchAutoComplete searchEditText; 
	private ImageView closeButton;
	private CharSequence queryHint;
	/**
	 * Consumes the Enter key-up without modifiers while the field has text, cancelling any long
	 * press; every other key passes through.
	 */
	private final OnKeyListener keyListener;
	private TextWatcher textWatcher;
	private OnQueryTextListener queryListener;
	private OnCloseListener closeListener;
	private OnFocusChangeListener focusChangeListener;
	private OnClickListener searchClickListener;
	/**
	 * The text from the previous change. It suppresses duplicate query notifications and supplies
	 * the text and caret position when the field is reopened.
	 */
	private CharSequence lastText;
	private CharSequence currentText;
	private SearchController.SearchListener searchListener;
	/**
	 * Starts as the tablet flag. A suggestion tap sets it false so that the programmatic setText
	 * closes the bar instead of reopening suggestions, and onQueryTextChanged turns it back on 500
	 * ms later.
	 */
	private boolean suggestEnabled = true;
	
	private PopupWindow suggestionPopup;
	/**
	 * Written by the JSON SuggestionAdapter constructor and read by every adapter instance, so the
	 * newest JSON result is what the rows show.
	 */
	private JSONArray jsonSuggestions;
	
	private boolean largeScreen = true;
	
	private LayoutInflater inflater;
	
	public SelfSearchView(Context context) {
		super(context);
		// Built in the constructor because the field is final and init registers it on the text
		// field. editorActionListener, a field initializer, already exists by then.
		keyListener = new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (!TextUtils.isEmpty(searchEditText.getText())
						&& event.hasNoModifiers()) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						v.cancelLongPress();
						return true;
					}
				}

				return false;
			}
		};
		// Only onTextChanged does work; it forwards every edit, including programmatic setText
		// calls, to onQueryTextChanged.
		textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onQueryTextChanged(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		init(context);
	}
	
	public SelfSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		keyListener = new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (!TextUtils.isEmpty(searchEditText.getText())
						&& event.hasNoModifiers()) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						v.cancelLongPress();
						return true;
					}
				}

				return false;
			}
		};
		textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onQueryTextChanged(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		init(context);
	}
	
	private void init(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become children of this LinearLayout.
		inflater.inflate(R.layout.search_view, this, true);
		searchEditText = (SearchAutoComplete) findViewById(R.id.search_src_text);
		closeButton = (ImageView)findViewById(R.id.search_close_btn);
		closeButton.setOnClickListener(this);
		searchEditText.setOnTouchListener(this);
		final View searchBar = findViewById(R.id.search_bar);
		searchBar.setOnTouchListener(this);
		final SearchAutoComplete search = searchEditText;
		search.setCustomSearchView(this);
		search.addTextChangedListener(textWatcher);
		search.setOnKeyListener(keyListener);
		search.setOnEditorActionListener(editorActionListener);
		// Both flags come from the tablet check. On phones suggestions never show and the bar uses
		// the short background.
		suggestEnabled = largeScreen = ViewUtil.isTablet2(context);
		if (!largeScreen) {
			searchBar.setBackgroundResource(R.drawable.search_bar_short);
		}
	}
	
	/**
	 * init links this field back to its owner through setCustomSearchView; onKeyPreIme calls
	 * searchView.clearFocus on Back release and relies on that link.
	 */
	public static class SearchAutoComplete extends EditText {

		private SelfSearchView searchView;
		public SearchAutoComplete(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public void setCustomSearchView(SelfSearchView searchView) {
			this.searchView = searchView;
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			// Re-shows the soft keyboard when the window regains focus while this field is focused
			// and visible.
			if (hasWindowFocus && hasFocus() && getVisibility() == VISIBLE) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(this, 0);
			}
		}
		
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Track the back key press and clear the search focus when it
				// is released.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					// The first Back down is consumed even when there is no dispatcher state.
					// Without tracking, the later up falls through to super instead of clearing
					// focus.
					KeyEvent.DispatcherState state = getKeyDispatcherState();
					if (state != null) {
						state.startTracking(event, this);
					}
					return true;
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					KeyEvent.DispatcherState state = getKeyDispatcherState();
					if (state != null) {
						state.handleUpEvent(event);
					}
					if (event.isTracking() && !event.isCanceled()) {
						searchView.clearFocus();
						return true;
					}
				}
			}
			return super.onKeyPreIme(keyCode, event);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction,
				Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
		
		
		
	}
	
	/**
	 * Order matters. Any pending keyboard show is removed before hiding, the popup is dismissed
	 * and set to null so the next tablet touch builds a fresh one, and an empty field collapses
	 * along with its close button. onSearchClose fires 300 ms later, and super.clearFocus runs
	 * last.
	 */
	public void clearFocus() {
		setImeVisibility(false);
        searchEditText.clearFocus();
		if (suggestionPopup != null) {
			suggestionPopup.dismiss();
			suggestionPopup = null;
		}
		if (TextUtils.isEmpty(searchEditText.getText())) {
			searchEditText.setVisibility(GONE);
			closeButton.setVisibility(GONE);
		}
		if (searchListener != null) {
			SelfSearchView.this.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchListener.onSearchClose();						
				}
			}, 300);
		}
		super.clearFocus();
	}


	public void setQueryHint(CharSequence hint) {
		queryHint = hint;
		updateHint();
	}

	/**
	 * Posted by setImeVisibility(true) so the keyboard request runs on a later message pass, after
	 * focus has moved.
	 */
	private final Runnable showImeRunnable = new Runnable() {
        @Override
        public void run() {
        	InputMethodManager inputManager = 
    			(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	
        	Method method;
			try {
				// Calls the hidden showSoftInputUnchecked through reflection. On failure, the
				// public showSoftInput is used for the text field instead.
				method = Class.forName("android.view.inputmethod.InputMethodManager")
				.getDeclaredMethod("showSoftInputUnchecked", int.class,
				     ResultReceiver.class);
				method.setAccessible(true);
				if (inputManager != null) {
					method.invoke(inputManager, 0, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (inputManager != null) {
					inputManager.showSoftInput(searchEditText, 0);
				}
			}
        }
    };
    
    /**
     * Hiding first removes a pending showImeRunnable, so a queued show cannot reopen the keyboard
     * after it has been closed.
     */
    private void setImeVisibility(final boolean visible) {
        if (visible) {
            post(showImeRunnable);
        } else {
            removeCallbacks(showImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }
    
    public void setOnSearchListener(SearchController.SearchListener listener) {
    	searchListener = listener;
    }

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		queryListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
		focusChangeListener = listener;
	}

	public void setOnSearchClickListener(OnClickListener listener) {
		searchClickListener = listener;
	}

	/**
	 * Handler for the editor action in the text field: submits the query and
	 * clears the focus.
	 */
	private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
			// Any editor action, whatever its id, submits the query and then clears focus;
			// returning true marks it handled.
			submitQuery();
			clearFocus();
			return true;
		}
	};

	private void submitQuery() {
		Editable editable = searchEditText.getText();
		// Whitespace-only text is neither submitted nor recorded: "  " has a trimmed length of 0.
		if (editable != null && TextUtils.getTrimmedLength(editable) > 0) {
			if (queryListener != null) {
				queryListener.onQueryTextSubmit(editable.toString());
			}
			Statistics.recordWithArgs("btn_search", "ss", editable);
		}
	}
	
	/**
	 * With an empty field the close button closes the search. Otherwise it empties the text, and
	 * setText("") also runs onQueryTextChanged. A focused field keeps the keyboard open, while an
	 * unfocused one is closed.
	 */
	private void clearQuery() {
		if (TextUtils.isEmpty(searchEditText.getText())) {
			clearFocus();
		} else {
			searchEditText.setText("");
			
			if (searchEditText.hasFocus()) {
				searchEditText.requestFocus();
				setImeVisibility(true);
			} else {
				clearFocus();
			}
        }
	}

	protected void onQueryTextChanged(CharSequence newText) {
		currentText = searchEditText.getText();
		updateCloseButton();
		if (queryListener != null
				&& !TextUtils.equals(newText, lastText)) {
			queryListener.onQueryTextChange(
					newText.toString());
		}
		lastText = newText.toString();
		// On tablets suggestions follow the text. After a suggestion tap, the flag is off: the
		// popup is dismissed, focus is cleared, and suggestions are re-enabled 500 ms later.
		if (largeScreen) {
			if (suggestEnabled) {
				showSuggestions(newText);
			} else {
				if (suggestionPopup != null) {
					suggestionPopup.dismiss();
				}
				clearFocus();
				SelfSearchView.this.postDelayed(new Runnable() {
					@Override
					public void run() {
						suggestEnabled = true;
					}
				}, 500);
			}
		}
	}

	/**
	 * Gets the current query from the text edit.
	 */
	public CharSequence getQuery() {
		return searchEditText.getText();
	}

	private CharSequence formatText(CharSequence text) {
		return text;
	}
	
	/**
	 * A null hint is shown as an empty string.
	 */
	private void updateHint() {
		if (queryHint != null) {
			CharSequence hint = queryHint;
			searchEditText.setHint(formatText(hint));
		} else {
			CharSequence hint = "";
			searchEditText.setHint(formatText(hint));
		}
	}
	
	private void updateCloseButton() {
		if (TextUtils.isEmpty(searchEditText.getText())) {
			closeButton.setVisibility(GONE);
        } else {
        	closeButton.setVisibility(VISIBLE);
        }
	}


	@Override
	public void onActionViewExpanded() {
		
		
	}

	@Override
	public void onActionViewCollapsed() {
		
		
	}


	public interface OnCloseListener {
	}

	public interface OnQueryTextListener {
		public boolean onQueryTextSubmit(String query);

		public boolean onQueryTextChange(String newText);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_close_btn:
			clearQuery();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On tablets, the first touch while no popup exists reveals the field, shows suggestions
		// for lastText, reports onSearchOpen and consumes the event. Once the popup exists,
		// touches reach the field normally. On phones, only ACTION_DOWN reveals the field and is
		// consumed.
		switch (v.getId()) {
		case R.id.search_bar:
		case R.id.search_src_text:
			if (largeScreen) {
				if (suggestionPopup == null) {
					showSearchField();
					showSuggestions(lastText);
					if (searchListener != null) {
						searchListener.onSearchOpen();
					}
					return true;
				}
			} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				showSearchField();
				return true;
			}
			break;
		}
		return false;
	}
	
	private void showSearchField() {
		searchEditText.setVisibility(VISIBLE);
		// lastText is updated on every change, so its length places the caret at the end of the
		// field's current text.
		if (!TextUtils.isEmpty(lastText)) {
			Selection.setSelection(searchEditText.getEditableText(), lastText.length());
		}
		if (!searchEditText.hasFocus()) {
			searchEditText.requestFocus();
		}
		setImeVisibility(true);
		updateCloseButton();
		if (searchClickListener != null) {
			searchClickListener.onClick(SelfSearchView.this);
		}
	}
	


	private void showSuggestions(CharSequence text) {
		// The popup is 20 pixels wider than the bar. It is created once and reused until
		// clearFocus sets it to null.
		int width = getWidth() + 20;
		
		if (suggestionPopup == null) {
			final View v = inflater.inflate(R.layout.search_suggestion_pop, null);
			suggestionPopup = new PopupWindow(v, width, LayoutParams.WRAP_CONTENT);
			suggestionPopup.setOutsideTouchable(true);
			suggestionPopup.setBackgroundDrawable(new BitmapDrawable(getResources()));
			suggestionList = (ListView)v.findViewById(R.id.search_suggesting_listview);
			suggestionPopup.setTouchInterceptor(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
			    	int x = (int)event.getX();
			    	int y = (int)event.getY();
			    	boolean consumed = false;
			    	// Coordinates are checked against the bar's size. An outside touch at x=10,
			    	// y=-4 reaches the third branch and is consumed with the popup kept open,
			    	// while x=10, y=4 dismisses the popup and clears focus. A down outside those
			    	// bounds is not consumed.
			    	if (event.getAction() == MotionEvent.ACTION_DOWN && 
			    			(x < 0 || x >= SelfSearchView.this.getWidth() ||
			    			y < 0 || y >= SelfSearchView.this.getHeight())) {
			    		consumed = false;
			        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE && 
			        		(x < 0 || (x > 0) && (y > 0))) {
			    		suggestionPopup.dismiss();
			    		clearFocus();
			    		consumed = true;
			        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE && x >= 0) {
			    		consumed = true;
			        }
			    	
					return consumed;
				}
			});
		} 
		
		// An empty query shows history. The popup opens even with no history, holding a null
		// adapter, but only while the field is visible and the popup is not already showing.
		if (TextUtils.isEmpty(text)) {
			List<String> history = SearchHistory.getInstance().loadHistory();
			if (history.size() > 0) {
				suggestionAdapter = new SuggestionAdapter(history);
				suggestionList.setAdapter(suggestionAdapter);
				 
				if (!suggestionPopup.isShowing() && searchEditText.getVisibility() == VISIBLE) {
					suggestionPopup.showAsDropDown( this, -7, 0);
				}
			} else {
				suggestionList.setAdapter(null);
				if (!suggestionPopup.isShowing() && searchEditText.getVisibility() == VISIBLE) {
					suggestionPopup.showAsDropDown( this, -7, 0);
				}
			}
		} else {
			// The reply arrives later, so the callback checks that the popup still exists and that
			// the field still has text and focus, which drops replies after closing. An empty or
			// null reply clears the list but leaves the popup showing.
			SearchHistory.getInstance().requestKeywords(text, new SearchHistory.KeywordsCallback() {
				@Override
				public void onKeywordsLoaded(JSONArray suggestions) {
					if (suggestionPopup != null) {
						if ((suggestions == null || suggestions.length() == 0) 
								&& !TextUtils.isEmpty(searchEditText.getText())
								&& searchEditText.hasFocus()) {
							suggestionList.setAdapter(null);
							if (!suggestionPopup.isShowing() && searchEditText.getVisibility() == VISIBLE) {
								suggestionPopup.showAsDropDown( SelfSearchView.this, -7, 0);
							}
						} else if (!TextUtils.isEmpty(searchEditText.getText()) && searchEditText.hasFocus()) {
							suggestionAdapter = new SuggestionAdapter(suggestions);
							suggestionList.setAdapter(suggestionAdapter);
							if (!suggestionPopup.isShowing() && searchEditText.getVisibility() == VISIBLE) {
								suggestionPopup.showAsDropDown( SelfSearchView.this, -7, 0);
							}
						}
					}
				}
			});
		}
	}
	
    private SuggestionAdapter suggestionAdapter;
    /**
     * Shared by all adapters: whichever constructor ran last sets the mode that every instance
     * uses for getCount, getView and clicks.
     */
    private boolean useJsonSuggestions = false;  
    public class SuggestionAdapter extends BaseAdapter {  
        private List<String> stringSuggestions;
        public SuggestionAdapter(List<String> suggestions) {
        	stringSuggestions = suggestions;
        	useJsonSuggestions = false;
		}
        
        public SuggestionAdapter(JSONArray suggestions) {
        	jsonSuggestions = suggestions;
        	useJsonSuggestions = true;
        }
        
        @Override  
        public int getCount() {  
        	int count = 0;
        	if (useJsonSuggestions) {
        		if (jsonSuggestions != null) {
        			count = jsonSuggestions.length();
        		}
        	} else {
        		if (stringSuggestions != null) {
        			count = stringSuggestions.size();
        		}
        	}
                        
            return count;  
        }  
  
        @Override  
        public Object getItem(int position) {  
            return null;  
        }  
  
        @Override  
        public long getItemId(int position) {  
            return 0;  
        }  
  
        @Override  
        public View getView(final int position, View convertView, ViewGroup parent) {  
            View view = inflater.inflate(R.layout.search_pop_item, null);
            TextView gamename = (TextView)view.findViewById(R.id.gamename);
            ImageView recordIcon = (ImageView)view.findViewById(R.id.ic_search_record);
            // JSON rows show the object's "name" and hide the history icon. A JSONException is
            // logged and leaves that row's text unset.
            if (useJsonSuggestions) {
            	try {
                	final JSONObject json = jsonSuggestions.getJSONObject(position);
                    gamename.setText(json.getString("name"));
                    recordIcon.setVisibility(GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
            	gamename.setText(stringSuggestions.get(position));
            }
            view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cleared before setText so the resulting text change closes the bar instead
					// of reopening suggestions. The statistics call records the chosen word before
					// submitQuery sends it to the query listener.
					suggestEnabled = false;
					if (useJsonSuggestions) {
						try {
		                	final JSONObject json = jsonSuggestions.getJSONObject(position);
		                	String suggest = json.getString("name");
		                	searchEditText.setText(suggest);
		                	Statistics.recordWithArgs("btn_words", "ss_lx", suggest);
		                	submitQuery();
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
					} else {
						String suggest = stringSuggestions.get(position);
						searchEditText.setText(suggest);
						Statistics.recordWithArgs("btn_words", "ss_ls", suggest);
						submitQuery();
					}
				}
			});
            return view;  
        }  
    }  
    
    /**
     * Assigned when the popup is first built and replaced each time a new popup is created.
     */
    private ListView suggestionList = null;

}
