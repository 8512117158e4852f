/*
 * Checks three kinds of rules with plain JUnit, without starting any screen: the function key ids,
 * the lookups from stored ids back to slip, join-flag and schedule states, and how
 * DatetimeUtil.changeDateFormat rewrites or rejects label dates and times.
 */
package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bravonor.bta500.lib.CompletionInput;
import com.bravonor.bta500.lib.KeyMapping;
import com.bravonor.bta500.lib.ScheduleQRCode;
import com.bravonor.bta500.lib.common.DatetimeUtil;

import org.junit.Test;

import java.text.ParseException;

/** The rules under the screens' key handling, slip states and label dates. */
public class RulesTest {
    @Test
    public void functionKeysFormOneRangeAndOtherKeysMapToNothing() {
        // P4's id must sit exactly three above P1's.
        assertEquals(KeyMapping.P1.getId() + 3, KeyMapping.P4.getId());
        // Every constant must come back from fromId with its own id, so no two keys can share an
        // id.
        for (KeyMapping key : KeyMapping.values()) assertEquals(key, KeyMapping.fromId(key.getId()));
        // The first id past P4 belongs to no key and gives null rather than an exception.
        assertNull(KeyMapping.fromId(KeyMapping.P4.getId() + 1));
    }

    @Test
    public void storedIdsMapBackToTheirStates() {
        // A slip is added with doc_status "0" and the NEW join flag, and is matched as OK and NEW.
        assertEquals(CompletionInput.Status.OK, CompletionInput.Status.fromId(Integer.parseInt("0")));
        assertEquals(CompletionInput.JoinTableFlag.NEW, CompletionInput.JoinTableFlag.fromId(CompletionInput.JoinTableFlag.NEW.getId()));
        // One past NEW's id is no join flag at all, so fromId answers null.
        assertNull(CompletionInput.JoinTableFlag.fromId(CompletionInput.JoinTableFlag.NEW.getId() + 1));
        // Schedule status id 2 is COMPLETED, while the step status has no state for id 0.
        assertEquals(ScheduleQRCode.ScheduleStatus.COMPLETED, ScheduleQRCode.ScheduleStatus.fromId(2));
        assertNull(ScheduleQRCode.ScheduleStepStatus.fromId(0));
    }

    @Test
    public void labelDatesAreReadStrictly() throws Exception {
        // Valid input is parsed with the first pattern and printed with the second, for dates and
        // for times alike.
        assertEquals("20261201", DatetimeUtil.changeDateFormat("2026/12/01", "yyyy/MM/dd", "yyyyMMdd"));
        assertEquals("091500", DatetimeUtil.changeDateFormat("09:15:00", "HH:mm:ss", "HHmmss"));
        // Each of these must throw ParseException. 31 February only fails if parsing is not
        // lenient, since a lenient parse would roll it over into March. The year-first string does
        // not fit dd-MM-yyyy.
        for (String bad : new String[]{"31-02-2026", "2026-12-01", ""}) {
            try {
                DatetimeUtil.changeDateFormat(bad, "dd-MM-yyyy", "yyyyMMdd");
                // Reaching this line means a bad input was accepted; fail reports which one.
                fail(bad);
            } catch (ParseException expected) {
            }
        }
    }
}
