/*
 * Bridges the legacy Android Contacts provider to a sync data source. A RowCreator strategy
 * decides which People rows are listed, inserted, updated and deleted, and the data source builds
 * vCard encoders and parsers around those rows. For export, the creator's People cursor is paired
 * with one cursor per enabled property table (phones, contact methods, organizations, photos,
 * group memberships), each wrapped in a joiner. For import, a parser gets one property creator per
 * enabled table. The per-table flags set through the setters decide what is built, so they must be
 * set before an iterator, producer or consumer is requested.
 */
package zaldero.rpc.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.Groups;
import android.provider.Contacts.Organizations;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.Contacts.Photos;

import java.util.ArrayList;
import java.util.List;

import se.melterel.keso.pim.zaldero.VConsumer;
import se.melterel.keso.pim.zaldero.VProducer;

import sync.service.rpc.ICTType;
import sync.service.rpc.IItem;

import zaldero.rpc.BasicDataSource;
import zaldero.rpc.RowCreator;
import zaldero.rpc.contacts.VCardIItemEncoder.VCardContactMethodsJoiner;
import zaldero.rpc.contacts.VCardIItemEncoder.VCardGroupsJoiner;
import zaldero.rpc.contacts.VCardIItemEncoder.VCardOrganizationsJoiner;
import zaldero.rpc.contacts.VCardIItemEncoder.VCardPhonesJoiner;
import zaldero.rpc.contacts.VCardIItemEncoder.VCardPhotosJoiner;
import zaldero.rpc.contacts.VCardIItemParser.VCardContactMethodsCreator;
import zaldero.rpc.contacts.VCardIItemParser.VCardGroupsCreator;
import zaldero.rpc.contacts.VCardIItemParser.VCardOrganizationsCreator;
import zaldero.rpc.contacts.VCardIItemParser.VCardPhonesCreator;
import zaldero.rpc.contacts.VCardIItemParser.VCardPhotosCreator;

public class ContactsDataSource extends BasicDataSource {
	/**
	 * Covers every row of People.CONTENT_URI; queryDelta returns the same rows as queryAll, so a
	 * delta listing holds all contacts.
	 */
	public static class DefaultCreator implements RowCreator {
		@Override
		public int delete(ContentResolver resolver, long contactId) {
			// Returns the provider's count of removed rows; deleteItem counts exactly 1 as
			// success.
			return resolver.delete(ContentUris.withAppendedId(People.CONTENT_URI, contactId), null, null);
		}
		
		@Override
		public int deleteAll(ContentResolver resolver) {
			int count = 0;
			// Removes contacts one at a time through delete and the list from queryAll, so a
			// subclass that overrides queryAll also narrows what deleteAll removes; count is the
			// sum of each delete's result.
			Cursor cursor = queryAll(resolver, ID_PROJECTION);
			try {
				for (boolean r = cursor.moveToFirst(); r; r = cursor.moveToNext())
					count += delete(resolver, cursor.getLong(0));
			} finally {
				// The cursor is closed even when a delete throws part way through.
				cursor.close();
			}
			
			return count;
		}
		
		@Override
		public Uri insert(ContentResolver resolver, ContentValues values) {
			return resolver.insert(People.CONTENT_URI, values);
		}
		
		@Override
		public Cursor queryAll(ContentResolver resolver, String[] projection) {
			// Sorting by _ID keeps the People rows in the same id order as the property cursors,
			// which getIItemIterator sorts by person id.
			return resolver.query(People.CONTENT_URI, projection, null, null, People._ID);
		}
		
		@Override
		public Cursor queryDelta(ContentResolver resolver, String[] projection) {
			return queryAll(resolver, projection);
		}
		
		@Override
		public Cursor query(ContentResolver resolver, String[] projection, long contactId) {
			return resolver.query(ContentUris.withAppendedId(People.CONTENT_URI, contactId), projection, null, null, null);
		}
		
		@Override
		public int update(ContentResolver resolver, long contactId, ContentValues values) {
			return resolver.update(ContentUris.withAppendedId(People.CONTENT_URI, contactId), values, null, null);
		}
	}
	
	/**
	 * Lists only members of the system "Contacts" group and puts inserted or updated people into
	 * that group; single-row query, update and delete still address People by id.
	 */
	public static class MyContactsCreator implements RowCreator {
		/**
		 * Built by appending the segments in order: Groups.CONTENT_URI, Groups.SYSTEM_ID,
		 * "Contacts", "members".
		 */
		public static final Uri MY_CONTACTS = Uri.withAppendedPath(Uri.withAppendedPath(
				Uri.withAppendedPath(Groups.CONTENT_URI, Groups.SYSTEM_ID), "Contacts"), "members");
		
		@Override
		public int delete(ContentResolver resolver, long contactId) {
			return resolver.delete(ContentUris.withAppendedId(People.CONTENT_URI, contactId), null, null);
		}

		@Override
		public int deleteAll(ContentResolver resolver) {
			int count = 0;
			Cursor cursor = queryAll(resolver, ID_PROJECTION);
			try {
				for (boolean r = cursor.moveToFirst(); r; r = cursor.moveToNext())
					count += delete(resolver, cursor.getLong(0));
			} finally {
				cursor.close();
			}
			
			return count;
		}

		@Override
		public Uri insert(ContentResolver resolver, ContentValues values) {
			// Inserts the person and adds the group membership in one call, so a new contact
			// appears in the next queryAll.
			return People.createPersonInMyContactsGroup(resolver, values);
		}

		@Override
		public Cursor queryAll(ContentResolver resolver, String[] projection) {
			return resolver.query(MY_CONTACTS, projection, null, null, People._ID);
		}
		
		@Override
		public Cursor queryDelta(ContentResolver resolver, String[] projection) {
			return queryAll(resolver, projection);
		}
		
		@Override
		public Cursor query(ContentResolver resolver, String[] projection, long contactId) {
			return resolver.query(ContentUris.withAppendedId(People.CONTENT_URI, contactId), projection, null, null, null);
		}

		@Override
		public int update(ContentResolver resolver, long contactId, ContentValues values) {
			// Membership is re-added only when exactly one row changed, so an updated contact
			// remains in the set that queryAll lists.
			int r = resolver.update(ContentUris.withAppendedId(People.CONTENT_URI, contactId), values, null, null);
			if (r == 1)
				People.addToMyContactsGroup(resolver, contactId);
			
			return r;
		}
	}
	
	/**
	 * Lists the members of one group, given by id. deleteAll is inherited but calls the overridden
	 * queryAll, so it removes only group members, or nothing when the group name cannot be
	 * found.
	 */
	public static class GroupedContactsCreator extends DefaultCreator {
		/**
		 * Matches the single group row whose _ID equals the bound groupId.
		 */
		protected static final String GROUP_ID_SELECTION = Groups._ID + "=?";
		protected static final String[] GROUP_NAME_PROJECTION = new String[] { Groups.NAME };
		
		/**
		 * Group name, looked up from groupId on the first queryAll when the constructor got none,
		 * then kept.
		 */
		private String name;
		/**
		 * Members URI built from name, created once and reused by later queries.
		 */
		private Uri uri;
		private long groupId;
		
		public GroupedContactsCreator(long groupId) {
			this(groupId, null);
		}
		
		public GroupedContactsCreator(long groupId, String name) {
			this.groupId = groupId;
			this.name = name;
		}
		
		/**
		 * A name passed to the constructor is used as given, with no check against groupId. If the
		 * lookup finds no group, name stays null and each later call looks it up again.
		 */
		public Cursor queryAll(ContentResolver resolver, String[] projection) {
			if (name == null) {
				Cursor cursor = resolver.query(Groups.CONTENT_URI, GROUP_NAME_PROJECTION, GROUP_ID_SELECTION, new String[] { String.valueOf(groupId) }, null);
				try {
					if (cursor.moveToFirst()) {
						name = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
			
			 // Members are addressed by name: Groups.CONTENT_URI / Groups.NAME / name / "members".
			 if (name != null && uri == null) {
				 uri = Uri.withAppendedPath(Uri.withAppendedPath(
							Uri.withAppendedPath(Groups.CONTENT_URI, Groups.NAME), name), "members");
			 }
			
			// With no resolved name, this lists no People rows.
			return uri == null ? resolver.query(People.CONTENT_URI, projection, "0", null, People._ID) : resolver.query(uri, projection, null, null, People._ID);
		}
		
		@Override
		public Uri insert(ContentResolver resolver, ContentValues values) {
			Uri r = resolver.insert(People.CONTENT_URI, values);
			// The new row's id is parsed from the returned Uri so the person can be added to the
			// group right after the insert.
			People.addToGroup(resolver, ContentUris.parseId(r), groupId);
			return r;
		}
		
		@Override
		public int update(ContentResolver resolver, long contactId, ContentValues values) {
			int r = resolver.update(ContentUris.withAppendedId(People.CONTENT_URI, contactId), values, null, null);
			// Any positive count adds membership, whereas MyContactsCreator needs exactly one
			// updated row.
			if (r > 0)
				People.addToGroup(resolver, contactId, groupId);
			
			return r;
		}
	}
	
	/**
	 * These selections bind a single person id and are used by getProducer to fetch one contact's
	 * property rows.
	 */
	protected static final String PHONES_SELECTION_ID = Phones.PERSON_ID + "=?";
	protected static final String METHODS_SELECTION_ID = ContactMethods.PERSON_ID + "=?";
	protected static final String PHOTOS_SELECTION_ID = Photos.PERSON_ID + "=?";
	protected static final String ORGANIZATIONS_SELECTION_ID = Organizations.PERSON_ID + "=?";
	protected static final String GROUPS_SELECTION_ID = GroupMembership.PERSON_ID + "=?";

	/**
	 * Default People columns, with _ID first.
	 */
	protected static final String[] IITEM_PROJECTION = new String[] { People._ID, People.NAME, People.NOTES, People.PHONETIC_NAME };
	
	/**
	 * People projections for full and delta listings; both start as IITEM_PROJECTION and
	 * subclasses may replace them.
	 */
	protected String[] iitem_all_projection, iitem_delta_projection;

	/**
	 * The selections, arguments and projections per table are left null here; for
	 * ContentResolver.query that means every row and all columns unless a subclass sets them.
	 */
	protected String mPhonesSelection, mMethodsSelection, mPhotosSelection, mOrganizationsSelection, mGroupsSelection;
	protected String[] mPhonesSelectionArgs, mMethodsSelectionArgs, mPhotosSelectionArgs, mOrganizationsSelectionArgs, mGroupsSelectionArgs;
	protected String[] mPhonesProjection, mMethodsProjection, mPhotosProjection, mOrganizationsProjection, mGroupsProjection;
	protected String mPhonesDeltaSelection, mMethodsDeltaSelection, mPhotosDeltaSelection, mOrganizationsDeltaSelection, mGroupsDeltaSelection;
	protected String[] mPhonesDeltaSelectionArgs, mMethodsDeltaSelectionArgs, mPhotosDeltaSelectionArgs, mOrganizationsDeltaSelectionArgs, mGroupsDeltaSelectionArgs;
	/**
	 * Serialized flags decide which joiners export builds; parsed flags decide which creators
	 * import builds.
	 */
	protected boolean organizationsSerialized, photosSerialized, methodsSerialized, phonesSerialized;
	protected boolean organizationsParsed, photosParsed, methodsParsed, phonesParsed;
	protected boolean groupsSerialized, groupsParsed;
	/**
	 * Passed to the organizations joiner only.
	 */
	protected boolean grouping;
	protected String charset;
	
	protected RowCreator creator;
	
	public ContactsDataSource(Context context, ICTType type) {
		// Uses MyContactsCreator by default, so syncing works on the system "Contacts" group.
		this(context, type, new MyContactsCreator());
	}
	
	public ContactsDataSource(Context context, ICTType type, RowCreator creator) {
		super(context, type);
		
		this.creator = creator;
		
		// The four main tables are on in both directions; group membership is off in both until
		// enabled.
		phonesSerialized = methodsSerialized = photosSerialized = organizationsSerialized = true;
		phonesParsed = methodsParsed = photosParsed = organizationsParsed = true;
		groupsParsed = groupsSerialized = false; 
		grouping = false;
		
		charset = "UTF-8";

		iitem_all_projection = iitem_delta_projection = IITEM_PROJECTION;
	}

	protected void setRowCreator(RowCreator creator) {
		this.creator = creator;
	}
	
	public void setPhoneSerializationEnabled(boolean phonesSerialized) {
		this.phonesSerialized = phonesSerialized;
	}

	public void setPhoneParsingEnabled(boolean phonesParsed) {
		this.phonesParsed = phonesParsed;
	}

	public void setContactMethodSerializationEnabled(boolean methodsSerialized) {
		this.methodsSerialized = methodsSerialized;
	}
	
	public void setContactMethodParsingEnabled(boolean methodsParsed) {
		this.methodsParsed = methodsParsed;
	}
	
	public void setPhotoSerializationEnabled(boolean photosSerialized) {
		this.photosSerialized = photosSerialized;
	}
	
	public void setPhotoParsingEnabled(boolean photosParsed) {
		this.photosParsed = photosParsed;
	}
	
	public void setOrganizationSerializationEnabled(boolean organizationsSerialized) {
		this.organizationsSerialized = organizationsSerialized;
	}
	
	public void setOrganizationParsingEnabled(boolean organizationsParsed) {
		this.organizationsParsed = organizationsParsed;
	}
	
	public void setGroupMembershipSerializationEnabled(boolean groupsSerialized) {
		this.groupsSerialized = groupsSerialized;
	}
	
	public void setGroupMembershipParsingEnabled(boolean groupsParsed) {
		this.groupsParsed = groupsParsed;
	}
	
	@Override
	protected boolean clearItems() {
		// Reports success whatever number of rows was deleted.
		creator.deleteAll(getContentResolver());
		return true;
	}

	@Override
	protected boolean deleteItem(String id) {
		// A non-numeric id throws NumberFormatException; success needs exactly one removed row.
		return creator.delete(getContentResolver(), Long.parseLong(id)) == 1;
	}

	@Override
	protected VCardIItemEncoder getIItemIterator(boolean delta) {
		ContentResolver resolver = getContentResolver();
		
		Cursor qry;
		String folderPhonesSelection, folderMethodsSelection, folderOrganizationsSelection, folderPhotosSelection, folderGroupsSelection;
		String[] folderPhonesSelectionArgs, folderMethodsSelectionArgs, folderOrganizationsSelectionArgs, folderPhotosSelectionArgs, folderGroupsSelectionArgs;
		// Delta mode swaps in the delta projection and every delta selection; full mode uses the
		// plain ones.
		if (delta) {
			qry = creator.queryDelta(resolver, iitem_delta_projection);
			folderPhonesSelection = mPhonesDeltaSelection;
			folderPhonesSelectionArgs = mPhonesDeltaSelectionArgs;
			folderMethodsSelection = mMethodsDeltaSelection;
			folderMethodsSelectionArgs = mMethodsDeltaSelectionArgs;
			folderOrganizationsSelection = mOrganizationsDeltaSelection;
			folderOrganizationsSelectionArgs = mOrganizationsDeltaSelectionArgs;
			folderPhotosSelection = mPhotosDeltaSelection;
			folderPhotosSelectionArgs = mPhotosDeltaSelectionArgs;
			folderGroupsSelection = mGroupsDeltaSelection;
			folderGroupsSelectionArgs = mGroupsDeltaSelectionArgs;
		} else {
			qry = creator.queryAll(resolver, iitem_all_projection);
			folderPhonesSelection = mPhonesSelection;
			folderPhonesSelectionArgs = mPhonesSelectionArgs;
			folderMethodsSelection = mMethodsSelection;
			folderMethodsSelectionArgs = mMethodsSelectionArgs;
			folderOrganizationsSelection = mOrganizationsSelection;
			folderOrganizationsSelectionArgs = mOrganizationsSelectionArgs;
			folderPhotosSelection = mPhotosSelection;
			folderPhotosSelectionArgs = mPhotosSelectionArgs;
			folderGroupsSelection = mGroupsSelection;
			folderGroupsSelectionArgs = mGroupsSelectionArgs;
		}
		
		// Capacity 5 matches the five built-in tables; custom joins may grow it.
		ArrayList<ContactPropertyJoiner> joins = new ArrayList<ContactPropertyJoiner>(5);
		
		// If a query or joiner constructor throws a RuntimeException, the People cursor and the
		// joiners built so far are closed before rethrowing. On success the cursors are passed to
		// the encoder and not closed here.
		try {
			if (phonesSerialized) {
				// Sorted by PERSON_ID so each table's rows are in person order, matching the
				// People cursor sorted by _ID.
				Cursor phones = resolver.query(Phones.CONTENT_URI, mPhonesProjection, folderPhonesSelection, folderPhonesSelectionArgs, Phones.PERSON_ID);
				joins.add(new VCardPhonesJoiner(phones));
			}
		
			if (methodsSerialized) {
				Cursor methods = resolver.query(ContactMethods.CONTENT_URI, mMethodsProjection, folderMethodsSelection, folderMethodsSelectionArgs, ContactMethods.PERSON_ID);
				joins.add(new VCardContactMethodsJoiner(methods));
			}
				
			if (organizationsSerialized) {
				Cursor organizations = resolver.query(Organizations.CONTENT_URI, mOrganizationsProjection, folderOrganizationsSelection, folderOrganizationsSelectionArgs, Organizations.PERSON_ID);
				joins.add(new VCardOrganizationsJoiner(organizations, grouping));
			}
			
			if (photosSerialized) {
				Cursor photos = resolver.query(Photos.CONTENT_URI, mPhotosProjection, folderPhotosSelection, folderPhotosSelectionArgs, Photos.PERSON_ID);
				joins.add(new VCardPhotosJoiner(photos));
			}
			
			if (groupsSerialized) {
				Cursor groups = resolver.query(Contacts.GroupMembership.CONTENT_URI, mGroupsProjection, folderGroupsSelection, folderGroupsSelectionArgs, GroupMembership.PERSON_ID);
				joins.add(new VCardGroupsJoiner(groups));
			}
			
			// Called after the built-ins, so custom joiners come last in the array given to the
			// encoder.
			getCustomJoins(joins);
		} catch (RuntimeException e) {
			qry.close();
			
			for (ContactPropertyJoiner j : joins)
				j.close();
		
			throw e;
		}
			
		return getEncoder(delta, qry, joins.toArray(new ContactPropertyJoiner[joins.size()]), mCTType.ctType, charset);
	}
	
	@Override
	protected VConsumer<String> getConsumer(IItem item) {
		// Creators are added as phones, methods, organizations, groups, photos; in export, photos
		// come before groups.
		ArrayList<ContactPropertyCreator> creators = new ArrayList<ContactPropertyCreator>();
		
		if (phonesParsed)
			creators.add(new VCardPhonesCreator());
		
		if (methodsParsed)
			creators.add(new VCardContactMethodsCreator());
		
		if (organizationsParsed)
			creators.add(new VCardOrganizationsCreator());
		
		if (groupsParsed)
			creators.add(new VCardGroupsCreator());
		
		if (photosParsed)
			creators.add(new VCardPhotosCreator());
		
		getCustomCreators(creators);
		
		// An item without an id reaches the parser as -1.
		long id = item.id == null ? -1 : Long.parseLong(item.id);
		return getParser(creator, id, creators.toArray(new ContactPropertyCreator[creators.size()])).getConsumer(item);
	}

	protected VCardIItemParser getParser(RowCreator creator, long id, final ContactPropertyCreator[] creators) {
		// The anonymous subclass makes the parser use this source's content resolver.
		return new VCardIItemParser(creator, id, creators) {
			@Override
			protected ContentResolver getContentResolver() {
				return ContactsDataSource.this.getContentResolver();
			}
		};
	}
	
	@Override
	protected VProducer getProducer(IItem item) {
		if (item == null)
			throw new NullPointerException();
		
		if (item.id == null)
			throw new IllegalArgumentException();
		
		final ContentResolver resolver = getContentResolver();
		
		// Fetches the one contact through the creator, using the full-listing projection.
		Cursor qry = creator.query(resolver, iitem_all_projection, Long.parseLong(item.id));
		if (qry.moveToFirst()) {
			ArrayList<ContactPropertyJoiner> joins = new ArrayList<ContactPropertyJoiner>(5);
			// Binds item.id to each PERSON_ID selection; these queries are unsorted since they
			// cover one person.
			String[] id = new String[] { item.id };
			
			try {
				if (phonesSerialized) {
					Cursor phones = resolver.query(Phones.CONTENT_URI, mPhonesProjection, PHONES_SELECTION_ID, id, null);
					joins.add(new VCardPhonesJoiner(phones));
				}
				
				if (methodsSerialized) {
					Cursor methods = resolver.query(ContactMethods.CONTENT_URI, mMethodsProjection, METHODS_SELECTION_ID, id, null);
					joins.add(new VCardContactMethodsJoiner(methods));
				}
				
				if (organizationsSerialized) {
					Cursor organizations = resolver.query(Organizations.CONTENT_URI, mOrganizationsProjection, ORGANIZATIONS_SELECTION_ID, id, null);
					joins.add(new VCardOrganizationsJoiner(organizations, grouping));
				}
				
				if (photosSerialized) {
					Cursor photos = resolver.query(Photos.CONTENT_URI, mPhotosProjection, PHOTOS_SELECTION_ID, id, null);
					joins.add(new VCardPhotosJoiner(photos));
				}
				
				if (groupsSerialized) {
					Cursor groups = resolver.query(Contacts.GroupMembership.CONTENT_URI, mGroupsProjection, GROUPS_SELECTION_ID, id, null);
					joins.add(new VCardGroupsJoiner(groups));
				}
				
				// The overload that takes the id lets subclasses restrict custom joins to this
				// contact.
				getCustomJoins(joins, item.id);
			} catch (RuntimeException e) {
				qry.close();
				
				for (ContactPropertyJoiner j : joins)
					j.close();
				
				throw e;
			}

			// Built with delta false and put in single mode before its producer is made.
			VCardIItemEncoder vCard = getEncoder(false, qry, joins.toArray(new ContactPropertyJoiner[joins.size()]), mCTType.ctType, charset);
			vCard.single(true);
			return vCard.getProducer(item.contentType, getCharacterSet(item));
		}
		
		// No row for this id: the cursor is closed and null is returned instead of a producer.
		qry.close();
		return null;
	}
	
	/**
	 * Subclasses may override to supply another encoder; the default ignores delta.
	 */
	protected VCardIItemEncoder getEncoder(boolean delta, Cursor people, ContactPropertyJoiner[] joins, String mime, String charset) {
		return new VCardIItemEncoder(getContext(), people, joins, mime, charset);
	}
	
	/**
	 * Hook called after the built-in creators are added; it may append more.
	 */
	protected void getCustomCreators(List<ContactPropertyCreator> creators) {
		// nop
	}
	
	protected void getCustomJoins(List<ContactPropertyJoiner> joins) {
		// nop
	}
	
	protected void getCustomJoins(List<ContactPropertyJoiner> joins, String id) {
		// nop
	}
}
