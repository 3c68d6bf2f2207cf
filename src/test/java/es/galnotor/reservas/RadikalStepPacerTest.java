/*
 * Checks RadikalStepPacer's delays: repeating a stage and message makes the wait grow up to 5000
 * ms, and a new stage or a reset returns to the first delay.
 */
package es.galnotor.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RadikalStepPacerTest {
    @Test public void aRepeatedAnswerWaitsLongerUpToACapAndANewPageStartsOver() {
        RadikalStepPacer pacer = new RadikalStepPacer();
        long first = pacer.afterResult("member", "Seleccionando socio…");
        long second = pacer.afterResult("member", "Seleccionando socio…");
        assertTrue(second > first);
        long last = second;
        for (int i = 0; i < 10; i++) last = pacer.afterResult("member", "Seleccionando socio…");
        assertTrue(last >= second && last <= 5000);
        // The same message under a new stage starts over, so repeats are counted per stage.
        assertEquals(first, pacer.afterResult("board", "Seleccionando socio…"));
        pacer.afterResult("board", "Seleccionando socio…");
        pacer.reset();
        assertEquals(first, pacer.afterResult("board", "Seleccionando socio…"));
    }
}
