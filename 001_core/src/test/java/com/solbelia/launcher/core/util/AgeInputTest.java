/*
 * Pins AgeInput's parsing of free-form Russian age and birthday input against a fixed TODAY, so
 * every computed age is deterministic. parse wraps the three-argument form, and the tests cover
 * accepted input forms, exact error texts, and the helpers that advance a stored age over time,
 * check birthdays, and format day-month and year phrases.
 */
package com.solbelia.launcher.core.util;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class AgeInputTest {

    /**
     * A fixed date keeps ages and the future-date checks independent of the clock.
     */
    static final LocalDate TODAY = LocalDate.of(2026, 12, 17);

    static AgeInput.Parsed parse(String age, String birthday) {
        return AgeInput.parse(age, birthday, TODAY);
    }

    @Test
    void acceptedForms() {
        assertEquals(25, parse("25", null).age());
        assertEquals(25, parse(" 25  лет ", null).age());
        // A year alone gives 27, the same result as the full date 23.10.1999, whose birthday has
        // already passed by TODAY.
        assertEquals(27, parse("1999 г.", null).age());
        AgeInput.Parsed date = parse("23.10.1999", null);
        assertEquals(27, date.age());
        assertEquals(LocalDate.of(1999, 10, 23), date.born());
        assertEquals("23.10", date.birthday());
        assertEquals(LocalDate.of(1999, 10, 23), parse("1999-10-23", null).born());
        assertEquals(LocalDate.of(1999, 10, 23), parse("23 Октября 1999 года", null).born());
        // The two-digit year 05 is read as 2005.
        assertEquals(LocalDate.of(2005, 5, 1), parse("1 мая 05", null).born());
        assertEquals(LocalDate.of(1999, 12, 18), parse("18/12/99", null).born());
        // 18.12 falls one day after TODAY, so the birthday has not come yet and the age is 26
        // rather than 27.
        assertEquals(26, parse("18/12/99", null).age(), "the birthday is tomorrow");
        // A separate birthday: day and month only, or a full date that corrects the age by one.
        assertEquals("05.03", parse("20", "5.3").birthday());
        // The stated age is 20, but the full birth date gives 19, and the date wins because it is
        // within one year.
        assertEquals(19, parse("20", "18.12.2006").age());
        // The fourth argument lowers the minimum accepted age to 12.
        assertEquals(14, AgeInput.parse("14", null, TODAY, 12).age(), "a lower minimum");
    }

    @Test
    void errorTexts() {
        assertEquals(AgeInput.EMPTY, parse("  ", null).error());
        assertEquals(AgeInput.UNDER, parse("15", null).error());
        // A stated 16 is overruled by the full date, which gives 15 and so falls under the limit.
        assertEquals(AgeInput.UNDER, parse("16", "18.12.2010").error(), "under age by the full date");
        assertEquals("Проверьте возраст — от 16 до 100 лет", parse("101", null).error());
        assertEquals("Проверьте возраст — от 16 до 100 лет", parse("0", null).error());
        assertEquals("Дата рождения в будущем — проверьте год", parse("01.01.2030", null).error());
        assertTrue(parse("23.10", null).error().startsWith("Это день рождения без года"));
        assertEquals("Нет такой даты — день.месяц.год, например 23.10.1999", parse("31.02.1999", null).error());
        assertEquals("Проверьте год рождения", parse("01.01.1890", null).error());
        assertEquals("Не понял месяц — например, 23 октября или 23.10", parse("23 смарта 1999", null).error());
        assertEquals("Не понял — впишите возраст числом (25) или дату рождения (23.10.1999)",
                parse("двадцать", null).error());
        assertEquals("Нет такой даты — день.месяц, например 23.10", parse("20", "32.01").error());
        assertEquals("Нет такой даты", parse("20", "30 февраля").error());
        // A stated 30 against the 26 from the date is more than one year apart, so the input is
        // refused.
        assertEquals("Возраст и дата рождения не сходятся — оставьте что-то одно",
                parse("30", "01.01.2000").error());
        assertFalse(parse("30", "01.01.2000").ok());
    }

    @Test
    void ageOverTimeAndWords() {
        assertEquals(27, AgeInput.current(0, null, "1999-10-23", null, TODAY));
        // The age 20 was recorded with its timestamp, and birthdays on 05.12 of that year and the
        // two following years have all passed by TODAY, giving 23.
        assertEquals(23, AgeInput.current(20, "2024-12-01T10:00", null, "05.12", TODAY), "three birthdays since");
        // Without a birthday the age grows by whole years since the record: two, giving 22.
        assertEquals(22, AgeInput.current(20, "2024-12-01", null, null, TODAY));
        // An unparsable timestamp leaves the stored age unchanged.
        assertEquals(20, AgeInput.current(20, "garbage", null, "05.12", TODAY));
        assertEquals(0, AgeInput.current(0, null, null, null, TODAY));
        assertTrue(AgeInput.birthdayToday("17.12", TODAY));
        // A 29 February birthday is reported on 28 February in a non-leap year.
        assertTrue(AgeInput.birthdayToday("29.02", LocalDate.of(2027, 2, 28)), "29 February in a common year");
        assertFalse(AgeInput.birthdayToday(null, TODAY));
        assertEquals("23 октября", AgeInput.pretty("23.10"));
        assertEquals("", AgeInput.pretty("99.99"));
        // Russian year words: 1 takes год, 22 takes года, and 5, 11 and 112 take лет because the
        // teens always do.
        assertEquals("1 год", AgeInput.years(1));
        assertEquals("22 года", AgeInput.years(22));
        assertEquals("5 лет", AgeInput.years(5));
        assertEquals("11 лет", AgeInput.years(11));
        assertEquals("112 лет", AgeInput.years(112));
        assertEquals("21 год, день рождения 5 марта", AgeInput.explain(parse("21", "05.03")));
        assertEquals(AgeInput.UNDER, AgeInput.explain(parse("10", null)));
    }
}
