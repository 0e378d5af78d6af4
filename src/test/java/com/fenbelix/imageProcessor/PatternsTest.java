/*
 * Compiles the English job-title expression from Patterns.INSTANCE and checks that it finds
 * nothing in a bare name but matches only the title word when one follows the name.
 */
package com.fenbelix.imageProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternsTest {

    @Test
    public void englishJobTitleFindsOnlyATitle() {
        Pattern title = Pattern.compile(Patterns.INSTANCE.getJOB_TITLE_ENGLISH());
        assertFalse(title.matcher("john smith").find());
        Matcher m = title.matcher("john smith, manager");
        assertTrue(m.find());
        // group() is the matched text alone, so the pattern takes neither the name nor the comma
        // before the title.
        assertEquals("manager", m.group());
    }
}
