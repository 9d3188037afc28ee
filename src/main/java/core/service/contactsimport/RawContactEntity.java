/*
 * Holds one raw contact found during a search: its name, id, account name and type, and the
 * content provider operations that insert it. ContactsImporter passes the name and account fields
 * on to its listeners.
 */
package core.service.contactsimport;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

public class RawContactEntity {

	private String mName;
	private int mId;
	private String mAccountName;
	private String mAccountType;
	/**
	 * Stored by reference; no copy is made.
	 */
	private ArrayList<ContentProviderOperation> mOps;
	
	public void setInsertOperations(ArrayList<ContentProviderOperation> ops) {
		this.mOps = ops;
	}
	
	public ArrayList<ContentProviderOperation> getInsertOperations() {
		return this.mOps;
	}
	
	public void setId(int id) {
		this.mId = id;
	}
	
	public int getId() {
		return this.mId;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public void setAccountName(String name) {
		this.mAccountName = name;
	}
	
	public void setAccountType(String type) {
		this.mAccountType = type;
	}
	
	public String getName() {
		return this.mName;
	}
	
	public String getAccountName() {
		return this.mAccountName;
	}
	
	public String getAccountType() {
		return this.mAccountType;
	}

}
