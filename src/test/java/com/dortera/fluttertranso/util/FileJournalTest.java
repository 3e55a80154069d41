/*
 * Checks that FileJournal keeps a set of long ids in a file across close and reopen. put reports
 * whether the id was new and remove whether it was present. removeAll returns what is left and
 * leaves the file empty for the next open.
 */
package com.dortera.fluttertranso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileJournalTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void idsAndRemovalsSurviveReopen() throws Exception {
        // The "push" directory is not created here, so the journal must create it when it opens
        // the file.
        File file = new File(tmp.getRoot(), "push/processed");
        FileJournal journal = new FileJournal(file);
        assertTrue(journal.put(5));
        assertFalse(journal.put(5));
        journal.putAll(Arrays.asList(3L, 9L));
        assertTrue(journal.remove(9));
        journal.close();

        journal = new FileJournal(file);
        assertEquals(2, journal.size());
        assertTrue(journal.contains(3) && journal.contains(5));
        assertFalse(journal.contains(9));
        // Ids 5, 3 and 9 were put and 9 was removed, so after reopening removeAll gives 3 then 5.
        assertEquals(Arrays.asList(3L, 5L), journal.removeAll());
        journal.close();
        assertEquals(0, new FileJournal(file).size());
    }

    @Test
    public void removedZeroStaysRemovedAfterReopen() throws Exception {
        File file = new File(tmp.getRoot(), "push/report");
        FileJournal journal = new FileJournal(file);
        journal.putAll(Arrays.asList(0L, 4L));
        assertTrue(journal.remove(0));
        journal.close();
        assertEquals(Arrays.asList(4L), new FileJournal(file).removeAll());
    }
}
