/*
 * Checks NameSplitter with one fixed set of word lists: a full name is split into a Name, read
 * back through asN as a five-string array, and joined back into the same text. Three more shapes
 * cover a family name placed first before a comma, two people linked by "and", and a lone word.
 */
package zaldero.rpc.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameSplitterTest {

	private final NameSplitter splitter = new NameSplitter(new String[] { "Mr, Mrs", "Dr" },
			new String[] { "van", "der" }, new String[] { "Jr", "PhD" }, new String[] { "and" });

	private String[] split(String fullName) {
		final NameSplitter.Name name = new NameSplitter.Name();
		splitter.split(name, fullName);
		return name.asN();
	}

	@Test
	public void splitsAndJoins() {
		final NameSplitter.Name name = new NameSplitter.Name();
		splitter.split(name, "Dr. John Quincy van der Berg Jr.");
		assertArrayEquals(new String[] { "van der Berg", "John", "Quincy", "Dr.", "Jr." }, name.asN());
		assertEquals("Dr. John Quincy van der Berg Jr.", splitter.join(name));
		name.clear();
		assertArrayEquals(new String[] { "", "", "", "", "" }, name.asN());
	}

	@Test
	public void otherShapes() {
		assertArrayEquals(new String[] { "Berg", "Anna", "Maria", "", "PhD" }, split("Berg, Anna Maria, PhD"));
		assertArrayEquals(new String[] { "Smith", "John and Jane", "", "Mr. and Mrs.", "" },
				split("Mr. and Mrs. John and Jane Smith"));
		// A lone word lands in the second slot, the one that "John" fills above, and the first
		// slot stays empty.
		assertArrayEquals(new String[] { "", "Madonna", "", "", "" }, split("Madonna"));
	}
}
