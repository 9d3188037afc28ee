/*
 * Holds the metadata of one folder as a mutable value object: name, role, creation, modification
 * and access times as Long values, a set of tri-state flag attributes, and named multi-valued
 * extensions. Equality and hashing cover every field, comparing nested Attributes and Extension
 * objects by value and extension arrays element by element. The copy constructor copies Attributes
 * and each Extension, so the copy shares no mutable parts with its source, while the setters and
 * getters store and hand out the caller's own objects. asExtensionName and ext build upper-case,
 * hyphen-separated names beginning with X-.
 */
package se.melterel.keso.pim.folder;

import java.util.Arrays;

import se.melterel.keso.sync.util.Text;

public class Folder {

    /**
     * Null-tolerant equality: true when both references are the same (including both null), false
     * when only one is null, otherwise o1.equals(o2); the ternary binds looser than ||, so its
     * condition is (eq or either is null).
     */
    @SuppressWarnings("boxing")
    protected static final boolean eq(final Object o1, final Object o2) {
        final boolean eq = o1 == o2;
        return eq || ((o1 == null) || (o2 == null)) ? eq : o1.equals(o2);
    }

    /**
     * Times are Long so null can mean unset; FolderDecoder fills them with the milliseconds
     * returned by datetime.
     */
    private Long mAccessed;

    private Attributes mAttributes;

    private Long mCreated;

    private Long mModified;

    private String mName;

    private String mRole;

    private Extension[] mExtensions;

    public Folder() {
    }

    /**
     * Attributes and every Extension are copied, null entries in the extension array stay null,
     * and a null extension array leaves mExtensions null.
     */
    public Folder(final Folder folder) {

        setName(folder.getName());
        setCreated(folder.getCreated());
        setModified(folder.getModified());
        setAccessed(folder.getAccessed());
        setAttributes((folder.getAttributes() == null) ? null : new Attributes(
            folder.getAttributes()));
        setRole(folder.getRole());

        final Extension[] extensions = folder.getExtensions();

        if (extensions != null) {

            mExtensions = new Extension[extensions.length];

            for (int i = 0; i < extensions.length; ++i) {

                mExtensions[i] = (extensions[i] == null) ? null : new Extension(extensions[i]);
            }
        }
    }

    /**
     * Returns the instance to the state the no-argument constructor gives.
     */
    public void clear() {
        setName(null);
        setCreated(null);
        setModified(null);
        setAccessed(null);
        setAttributes(null);
        setRole(null);
        setExtensions(null);
    }

    /**
     * Extensions go through Arrays.equals, which calls Extension.equals on each pair in order and
     * treats two null arrays as equal.
     */
    @Override
    public boolean equals(final Object o) {

        final boolean eq = this == o;
        return eq ? eq : o instanceof Folder
            && eq(mName, ((Folder) o).mName) &&
            eq(mCreated, ((Folder) o).mCreated) &&
            eq(mModified, ((Folder) o).mModified) &&
            eq(mAccessed, ((Folder) o).mAccessed) &&
            eq(mAttributes, ((Folder) o).mAttributes) &&
            eq(mRole, ((Folder) o).mRole) &&
            Arrays.equals(mExtensions, ((Folder) o).mExtensions);
    }

    public Long getAccessed() {
        return mAccessed;
    }

    public Attributes getAttributes() {
        return mAttributes;
    }

    public Long getCreated() {
        return mCreated;
    }

    public Folder.Extension[] getExtensions() {
        return mExtensions;
    }

    public Long getModified() {
        return mModified;
    }

    public String getName() {
        return mName;
    }

    public String getRole() {
        return mRole;
    }

    /**
     * Uses the same fields as equals, so equal folders hash alike; each step multiplies by a
     * different prime and int overflow simply wraps.
     */
    @Override
    public int hashCode() {

        int hash = 91 + ((mName == null) ? 0 : mName.hashCode());

        hash = hash * 17 + ((mCreated == null) ? 0 : mCreated.hashCode());
        hash = hash * 19 + ((mModified == null) ? 0 : mModified.hashCode());
        hash = hash * 23 + ((mAccessed == null) ? 0 : mAccessed.hashCode());
        hash = hash * 29 + ((mAttributes == null) ? 0 : mAttributes.hashCode());
        hash = hash * 31 + ((mRole == null) ? 0 : mRole.hashCode());
        hash = hash * 37 + Arrays.hashCode(mExtensions);

        return hash;
    }

    public void setAccessed(final Long accessed) {
        mAccessed = accessed;
    }

    public void setAttributes(final Attributes attr) {
        mAttributes = attr;
    }

    public void setCreated(final Long created) {
        mCreated = created;
    }

    /**
     * Stores the caller's array itself, so later changes to its elements also change this folder's
     * equality and hash.
     */
    public void setExtensions(final Folder.Extension[] extensions) {
        mExtensions = extensions;
    }

    public void setModified(final Long modified) {
        mModified = modified;
    }

    public void setName(final String name) {
        mName = name;
    }

    public void setRole(final String role) {
        mRole = role;
    }

    /**
     * Names already starting with X- in any case are only normalised by ext; others get X-, then
     * the converted prefix and a hyphen when the prefix is not empty, then the converted name, so
     * prefix keso and name myFolder give X-KESO-MY-FOLDER.
     */
    public static final String asExtensionName(final String prefix, final String name) {

        if (name == null) {
            throw new NullPointerException();
        }

        if (Text.isEmpty(name)) {
            throw new IllegalArgumentException();
        }

        final StringBuilder sb = new StringBuilder();

        if (!name.toUpperCase().startsWith("X-")) {
            sb.append('X').append('-');

            if (!Text.isEmpty(prefix)) {
                sb.append(ext(prefix)).append('-');
            }

            sb.append(ext(name));
        }
        else {
            sb.append(ext(name));
        }

        return sb.toString();
    }

    /**
     * Upper-cases str and separates words with single hyphens: each run of characters that are
     * neither letters nor digits becomes one hyphen, except at the very start, and a capital
     * following a lower-case letter or digit gets a hyphen first. Tracing myFolder2 name gives
     * MY-FOLDER2-NAME, while a trailing run still leaves a hyphen, so a. gives A-.
     */
    private static String ext(final String str) {

        // hyphen starts true so leading separators add nothing; word is true right after a
        // lower-case letter or digit, marking where a capital starts a new word.
        boolean hyphen = true;
        boolean word = false;

        final StringBuilder sb = new StringBuilder();
        final int len = str.length();
        for (int i = 0; i < len; ++i) {
            final char c = str.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
                word = true;
                hyphen = false;
                continue;
            }
            else if (!Character.isLetter(c)) {
                if (!hyphen) {
                    sb.append('-');
                    hyphen = true;
                }
                word = false;
                continue;
            }
            final boolean lower = Character.isLowerCase(c);
            if (lower) {
                sb.append(Character.toUpperCase(c));
            }
            else {
                // Capitals in a row leave word false, so XMLFile becomes XMLFILE with no inner
                // hyphen.
                if (word) {
                    sb.append('-');
                }
                sb.append(c);
            }
            word = lower;
            hyphen = false;
        }

        return sb.toString();
    }

    /**
     * Each flag is tri-state, with null meaning the value was not given; decoded flags are null,
     * TRUE or FALSE as FolderDecoder.bool returns them.
     */
    public static class Attributes {

        public Boolean archived;

        public Boolean delete;

        public Boolean executable;

        public Boolean hidden;

        public Boolean readable;

        public Boolean system;

        public Boolean writable;

        public Attributes() {
        }

        public Attributes(final Attributes attr) {
            hidden = attr.hidden;
            system = attr.system;
            archived = attr.archived;
            delete = attr.delete;
            writable = attr.writable;
            readable = attr.readable;
            executable = attr.executable;
        }

        public Attributes(final Boolean hidden, final Boolean system, final Boolean archived,
            final Boolean delete, final Boolean writable, final Boolean readable,
            final Boolean executable) {
            this.hidden = hidden;
            this.system = system;
            this.archived = archived;
            this.delete = delete;
            this.writable = writable;
            this.readable = readable;
            this.executable = executable;
        }

        /**
         * All seven flags take part, with null equal only to null.
         */
        @Override
        public boolean equals(final Object o) {

            final boolean eq = this == o;
            return eq ? eq : o instanceof Folder.Attributes &&
                eq(hidden, ((Folder.Attributes) o).hidden) &&
                eq(system, ((Folder.Attributes) o).system) &&
                eq(archived, ((Folder.Attributes) o).archived) &&
                eq(delete, ((Folder.Attributes) o).delete) &&
                eq(writable, ((Folder.Attributes) o).writable) &&
                eq(readable, ((Folder.Attributes) o).readable) &&
                eq(executable, ((Folder.Attributes) o).executable);
        }

        @Override
        public int hashCode() {

            int hash = 391 + ((hidden == null) ? 0 : hidden.hashCode());

            hash = hash * 13 + ((system == null) ? 0 : system.hashCode());
            hash = hash * 7 + ((archived == null) ? 0 : archived.hashCode());
            hash = hash * 53 + ((delete == null) ? 0 : delete.hashCode());
            hash = hash * 61 + ((writable == null) ? 0 : writable.hashCode());
            hash = hash * 3 + ((readable == null) ? 0 : readable.hashCode());
            hash = hash * 11 + ((executable == null) ? 0 : executable.hashCode());

            return hash;
        }
    }
    /**
     * A null values array means the extension carries no values.
     */
    public static class Extension {

        public String name;

        public String[] values;

        public Extension() {
        }

        /**
         * Copies the values array so the copy and the source can be changed independently; the
         * String elements themselves are shared.
         */
        public Extension(final Extension ext) {
            this.name = ext.name;

            if (ext.values != null) {
                this.values = new String[ext.values.length];
                System.arraycopy(ext.values, 0, this.values, 0, ext.values.length);
            }
        }

        public Extension(final String name) {
            this(name, (String[]) null);
        }

        public Extension(final String name, final String[] values) {
            this.name = name;
            this.values = values;
        }

        /**
         * A null value gives a null values array rather than a one-element array holding null.
         */
        public Extension(final String name, final String value) {
            this(name, (value == null) ? null : new String[] { value });
        }

        /**
         * Values are compared in order, so the same values in another order are not equal.
         */
        @Override
        public boolean equals(final Object o) {

            final boolean eq = this == o;
            return eq ? eq : o instanceof Extension
                && eq(name, ((Extension) o).name)
                && Arrays.equals(values, ((Extension) o).values);
        }

        @Override
        public int hashCode() {
            return (name == null ? 0 : name.hashCode()) * 29 + Arrays.hashCode(values);
        }

    }

}
