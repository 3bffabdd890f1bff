package com.flurry.android;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdLog records entries; AdLogWriter writes logs as a stream that ends with 0. */
@RunWith(RobolectricTestRunner.class)
public class AdLogWriterTest {

    @Test
    public void logsAreWrittenWithTheirEntriesBetweenMagicAndEnd() throws IOException {
        AdLog first = new AdLog(1000L, "guid-1");
        first.addEntry(new AdLogEntry("view"));
        first.addEntry(new AdLogEntry("click"));
        AdLog second = new AdLog(2000L, null);

        DataInputStream in = write(first, second);

        assertEquals(46586, in.readUnsignedShort());
        assertEquals(1, in.readShort());
        int index = in.readInt();
        assertEquals(1000L, in.readLong());
        assertEquals("guid-1", in.readUTF());
        assertEquals(2, in.readShort());
        assertEquals("view", in.readUTF());
        assertEquals("click", in.readUTF());
        assertEquals(1, in.readShort());
        assertEquals(index + 1, in.readInt());
        assertEquals(2000L, in.readLong());
        assertEquals("", in.readUTF());
        assertEquals(0, in.readShort());
        assertEquals(0, in.readShort());
        assertEquals(0, in.available());
    }

    @Test
    public void aLogThatCannotBeWrittenEndsTheStream() throws IOException {
        char[] tooLong = new char[70000];
        Arrays.fill(tooLong, 'g');
        AdLog broken = new AdLog(1000L, new String(tooLong));

        DataInputStream in = write(broken, new AdLog(2000L, "guid-2"));

        assertEquals(46586, in.readUnsignedShort());
        assertEquals(1, in.readShort());
        in.readInt();
        assertEquals(1000L, in.readLong());
        assertEquals(0, in.readShort());
        assertEquals(0, in.available());
    }

    private static DataInputStream write(AdLog... logs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AdLogWriter.writeAdLogs(Arrays.asList(logs), new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
