/*
 * Binds a list of Android accounts to rows of R.layout.list_choice. Each row shows an icon chosen
 * from the account type, a title from AccountUtils.getAccountLink and the account name. getView
 * reuses recycled rows through a ViewHolder kept in the row tag. It refreshes the holder's Account
 * on every bind, so the shared click listener can tell which account a tapped row stands for.
 */
package com.jalrenor.android.views;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenor.android.AccountUtils;
import com.jalrenor.inloop.R;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends BaseAdapter {
	
	private List<Account> list;
	private Context _context;
	private View.OnClickListener listener;
	private Drawable facebookIcon;
	private Drawable twitterIcon;
	private Drawable linkedInIcon;
	private Drawable googleIcon;
	private Drawable inloopIcon;
	
	public AccountListAdapter(Context _context) {
		this._context = _context;
		list = new ArrayList<Account>();
	}
	
	/**
	 * Keeps the given list by reference rather than copying it. The icons used by getAccountIcon
	 * are loaded only in this constructor; the one-argument constructor leaves them null and
	 * starts with an empty list.
	 */
	public AccountListAdapter(Context _context, List<Account> list) {
		this._context = _context;
		this.list = list;
		
		this.facebookIcon = _context.getResources().getDrawable(R.drawable.facebook);
		this.googleIcon = _context.getResources().getDrawable(R.drawable.google);
		this.twitterIcon = _context.getResources().getDrawable(R.drawable.twitter);
		this.linkedInIcon = _context.getResources().getDrawable(R.drawable.linkedin);
		this.inloopIcon = _context.getResources().getDrawable(R.drawable.ic_inloop);
	}
	
	public Drawable getFacebookIcon() {
		return facebookIcon;
	}
	
	public Drawable getGoogleIcon() {
		return googleIcon;
	}
	
	public Drawable getTwitterIcon() {
		return twitterIcon;
	}
	
	public Drawable getLinkedInIcon() {
		return linkedInIcon;
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the account's toString text, not the Account itself. The position must lie within
	 * 0..getCount()-1, or List.get throws.
	 */
	public String getItem(int position) {
		return list.get(position).toString();
	}
	
	/**
	 * Uses List.indexOf, so it matches by Account.equals and gives -1 when the account is not in
	 * the list.
	 */
	public int getItemIndex(Account account) {
		return list.indexOf(account);
	}

	public int getCount() {
		return list.size();
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 1;
	}
	
	/**
	 * Two Facebook type names share one icon, as do two Twitter type names. Any other type, null
	 * included, falls back to the app's own icon.
	 */
	public Drawable getAccountIcon(String type) {
		if ("com.facebook.auth.login".equals(type) 
				|| "com.htc.socialnetwork.facebook".equals(type)) {
			return facebookIcon;
		} else if ("com.google".equals(type)) {
			return googleIcon;
		} else if ("com.twitter".equals(type) 
				|| "com.htc.htctwitter".equals(type)) {
			return twitterIcon;
		} else if ("com.linkedin.android".equals(type)) {
			return linkedInIcon;
		}
		
		return inloopIcon;
	}

	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder = null;
		final Account account = list.get(position);
		
		// A null row means there is nothing to recycle. The layout is inflated and its child views
		// are cached in a ViewHolder on the row tag, so later binds skip findViewById.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.list_choice, parent, false);
			
			holder = new ViewHolder();
			holder.accountIcon = (ImageView) row.findViewById(R.id.choiceIcon);
			holder.accountTitle = (TextView) row.findViewById(R.id.choiceTitle);
			holder.accountEmail = (TextView) row.findViewById(R.id.choiceDescription);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		holder.accountIcon.setImageDrawable(getAccountIcon(account.type));
		holder.accountTitle.setText(AccountUtils.getAccountLink(account.type));
		holder.accountEmail.setText(account.name);
		// Stored on every bind because a recycled row may have shown another account before.
		holder.Account = account;
		row.setOnClickListener(listener);
		
		return row;
	}
	
	public static class ViewHolder {
		ImageView accountIcon;
		TextView accountTitle;
		TextView accountEmail;
		public Account Account;
	}
	
}
