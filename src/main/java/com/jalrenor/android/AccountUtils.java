/*
 * Reads accounts from the platform AccountManager and derives display text from them: a label per
 * account type, and email and name parts split out of Account.name at '@' and at the last space.
 * The token methods fetch an auth token for the first account of a type, blocking the calling
 * thread, and drop a token from the AccountManager cache.
 */
package com.jalrenor.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountUtils {
	/**
	 * Account type strings as AccountManager reports them; getAccountLink maps each of these six
	 * to a label.
	 */
	public static final String ACCOUNT_GOOGLE = "com.google";
	public static final String ACCOUNT_FACEBOOK = "com.facebook.auth.login";
	public static final String ACCOUNT_FACEBOOK_HTC = "com.htc.socialnetwork.facebook";
	public static final String ACCOUNT_LINKEDIN = "com.linkedin.android";
	public static final String ACCOUNT_TWITTER = "com.twitter";
	public static final String ACCOUNT_TWITTER_HTC = "com.htc.htctwitter";
	
	/**
	 * Compares against each known type in turn; an unknown or null type gives the empty string.
	 */
	public static String getAccountLink(String accountType) {
		return ACCOUNT_FACEBOOK.equals(accountType) ? "Facebook" :
			ACCOUNT_FACEBOOK_HTC.equals(accountType) ? "Facebook for HTC" :
			ACCOUNT_GOOGLE.equals(accountType) ? "Google" :
			ACCOUNT_TWITTER.equals(accountType) ? "Twitter" :
			ACCOUNT_TWITTER_HTC.equals(accountType) ? "Twitter for HTC" :
			ACCOUNT_LINKEDIN.equals(accountType) ? "LinkedIn" :
			"";
	}
	
	/**
	 * The name counts as an email only if it contains '@': "x@host" is returned whole, "Ann Lee"
	 * gives "".
	 */
	public static String getEmail(Account account) {
		String ret = account.name;
		if (ret.indexOf('@') == -1) ret = "";
		return ret;
	}
	
	/**
	 * Keeps what comes before the first '@', or the whole name if there is none: "ann.lee@host"
	 * gives "ann.lee".
	 */
	public static String getName(Account account) {
		String ret = account.name;
		int pos = account.name.indexOf('@');
		if (pos != -1) ret = ret.substring(0, pos);
		
		return ret;
	}
	
	/**
	 * With no space the whole name is the first name; "Ann Marie Lee" gives "Ann Marie".
	 */
	public static String getFirstName(Account account) {
		String ret = getName(account);
		//drop everything after the last space
		int pos = ret.lastIndexOf(' ');
		if (pos != -1) ret = ret.substring(0, pos);
		
		return ret;
	}
	
	/**
	 * With no space the last name is empty; "Ann Marie Lee" gives "Lee".
	 */
	public static String getLastName(Account account) {
		String ret = getName(account);
		//keep only what follows the last space
		int pos = ret.lastIndexOf(' ');
		ret = pos == -1 ? "" : ret.substring(pos + 1);
		
		return ret;
	}
	
	public static void invalidateUserToken(Context context, String authToken, String accountType) {
    	AccountManager accountManager = AccountManager.get(context);
    	accountManager.invalidateAuthToken(accountType, authToken);
    }
	
	/**
	 * Blocks until the authenticator answers, so it must not run on the main thread. The account
	 * type doubles as the token type. Returns null when no account of the type exists, or when the
	 * authenticator needs user input.
	 */
	public static String getAuthToken(Context context, String accountType) 
			throws OperationCanceledException, AuthenticatorException, IOException {
		String ret = null;
		AccountManager accountManager = AccountManager.get(context);
		// Null when no account of this type exists on the device; then there is no token either.
		Account account = getAccount(accountManager, accountType);
		if (account != null) ret = accountManager.blockingGetAuthToken(account, accountType, true);
		return ret;
	}
	
	/**
	 * Only the first account listed for the type is used; any others of that type are never asked
	 * for a token here.
	 */
	private static Account getAccount(AccountManager accountManager, String accountType) {
		Account ret = null;
		Account[] accounts = accountManager.getAccountsByType(accountType);
		ret = accounts.length > 0 ? accounts[0] : null;
		return ret;
	}
	
	public static List<Account> getAllAccounts(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		
		List<Account> ret = new ArrayList<Account>();
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			ret.add(account);
		}
		return ret;
	}
	
	/**
	 * Accounts come grouped in the order of accountTypes; a type listed twice adds its accounts
	 * twice.
	 */
	public static List<Account> getAccountsByType(Context context, String[] accountTypes) {
		AccountManager accountManager = AccountManager.get(context);
		
		List<Account> ret = new ArrayList<Account>();
		for (String accountType : accountTypes) {
			Account[] accounts = accountManager.getAccountsByType(accountType);
			for (Account account : accounts) {
				ret.add(account);
			}
		}
		return ret;
	}
}
