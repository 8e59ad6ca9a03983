/*
 * Round-trips an Mp3InfoList holding one Mp3Info through in-memory Java serialization and checks
 * that the entry's name comes back, so both classes must stay serializable.
 */
package ye.Mp3Info;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class Mp3InfoListTest {
	@Test
	public void aListWithEntriesSurvivesSerialization() throws Exception {
		Mp3Info bell = new Mp3Info();
		bell.setMp3_name("Bright Bell.mp3");
		Mp3InfoList list = new Mp3InfoList();
		// getMp3list returns the list the object holds, so this add is what gets serialized.
		list.getMp3list().add(bell);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(list);
		}

		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals("Bright Bell.mp3", ((Mp3InfoList) in.readObject()).getMp3list().get(0).getMp3_name());
		}
	}
}
