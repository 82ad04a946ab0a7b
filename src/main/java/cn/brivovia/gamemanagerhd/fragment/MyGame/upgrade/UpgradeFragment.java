/*
 * Hosts the upgrade list. onCreateView inflates the layout and finds the content container and the
 * activity's manage button. onActivityCreated builds MyGamesUpgradeView over that container with
 * this fragment as callback. onEvent then shows or hides the manage button and an empty-state view
 * according to the item count.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.Callback;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftManageButton;
import cn.brivovia.gamemanagerhd.fragment.gift.NoResultFragment;

public class UpgradeFragment extends NoResultFragment implements Callback
{
	private MyGamesUpgradeView upgradeView;
	private GiftManageButton manageButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.upgrade_fragment,null);
		// The manage button lives in the activity's layout, not this fragment's, so it is looked
		// up through getActivity().
		manageButton = (GiftManageButton) this.getActivity().findViewById(R.id.btn_gift_manager);
		this.container = (ViewGroup)rootView.findViewById(R.id.content);
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// This relies on onCreateView having set container, which the fragment lifecycle
		// guarantees before this method runs.
		this.upgradeView = new MyGamesUpgradeView(this.container);
		this.upgradeView.init2(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onEvent()
	{
		refreshView();
	}
	
	private void refreshView()
	{
		// Looks the button up again if it was not found when the view was created.
		if(null == manageButton){
			manageButton = (GiftManageButton) this.getActivity().findViewById(R.id.btn_gift_manager);
		}
		
		if (this.upgradeView.getCount() > 0)
		{
	        manageButton.setVisibility(View.VISIBLE);
			removeEmptyView(this.container);
			
	    } else {
	    	
	        manageButton.setVisibility(View.INVISIBLE);
	        emptyView = this.showEmptyView(this.container, R.drawable.search_no_result, getString(R.string.upgrade_no_games), null);
	    }
		
		// Stores the resulting visibility on the button itself for code that reads
		// upgradeVisibility.
		manageButton.upgradeVisibility = manageButton.getVisibility();
	}
}
