/*
 * Parses a participant's age and tracks it over time, using Moscow dates. parse accepts a plain
 * number of years, a four-digit birth year, or a date in year-first, day.month[.year] or "day
 * month-name [year]" form. date returns a LocalDate, an int[]{day, month} or an error String, and
 * parse branches on that type. An optional separate birthday field is either cross-checked against
 * the age or only supplies the "dd.MM" birthday. current, birthdayToday and pretty read that
 * stored "dd.MM" text back through dm.
 */
package com.solbelia.launcher.core.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Разбор возраста: принимает возраст числом, год рождения или дату
 * рождения, плюс необязательный день рождения отдельным полем.
 * Если указана только дата рождения — возраст считается из даты.
 */
public final class AgeInput {

    private AgeInput() {
    }

    /** Возраст считается по московскому времени. */
    public static final ZoneId MSK = ZoneId.of("Europe/Moscow");

    /** Текущая дата по Москве. */
    public static LocalDate today() {
        return LocalDate.now(MSK);
    }

    public static final int MIN = 16;
    public static final int ADULT = 18;
    public static final int MAX = 100;

    /** Текст отказа для тех, кто младше допустимого возраста. */
    public static final String UNDER =
            "Проект 16+. Если вам меньше 16 — обязательно напишите "
            + "администратору: site_admin (Telegram, ВКонтакте, Discord)";
    public static final String EMPTY =
            "Укажите возраст — числом лет или датой рождения";

    /**
     * A non-null error means failure, and fail then leaves age 0 and both born and birthday null;
     * birthday is always "dd.MM" when set.
     */
    public record Parsed(String error, int age, LocalDate born, String birthday) {
        public boolean ok() {
            return error == null;
        }
    }

    // --- разбор ---

    private static final String[] MONTHS = {
            "янв", "фев", "мар", "апр", "ма", "июн",
            "июл", "авг", "сен", "окт", "ноя", "дек"};
    private static final String[] MONTHS_GEN = {
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};

    /**
     * Day and month are separated by '.', '/', '-' or a space, with an optional 2- or 4-digit
     * year; ISO puts a 4-digit year first.
     */
    private static final Pattern NUM_DATE = Pattern.compile(
            "(\\d{1,2})\\s*[./\\-\\s]\\s*(\\d{1,2})(?:\\s*[./\\-\\s]\\s*(\\d{2}|\\d{4}))?");
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})\\s*[./\\-]\\s*(\\d{1,2})\\s*[./\\-]\\s*(\\d{1,2})");
    /**
     * Accepts a lowercase Cyrillic month word with an optional dot, an optional year, and an
     * optional trailing year word.
     */
    private static final Pattern WORD_DATE = Pattern.compile(
            "(\\d{1,2})\\s+([а-яё]+)\\.?(?:\\s+(\\d{2}|\\d{4}))?(?:\\s*г\\.?|\\s*года)?");

    public static Parsed parse(String ageOrDate, String birthday, LocalDate today) {
        return parse(ageOrDate, birthday, today, MIN);
    }

    /** {@code min} — нижняя граница допустимого возраста. */
    public static Parsed parse(String ageOrDate, String birthday, LocalDate today, int min) {
        // norm trims, lowercases and collapses inner whitespace, so mixed-case input with doubled
        // spaces still matches the patterns below.
        String t = norm(ageOrDate), bd = norm(birthday);
        if (t.isEmpty()) {
            return fail(EMPTY);
        }
        int age;
        LocalDate born = null;
        String dm = null;

        // One to three digits with an optional year word; removing non-digits turns "25 лет" into
        // 25.
        if (t.matches("\\d{1,3}(\\s*(лет|год|года|г\\.?))?")) {
            age = Integer.parseInt(t.replaceAll("\\D", ""));
        } else if (t.matches("(19|20)\\d{2}(\\s*(г\\.?|год|года))?")) {
            // Only the birth year is known, so the age may be one higher than the true age if the
            // birthday has not yet come this year.
            age = today.getYear() - Integer.parseInt(t.substring(0, 4));
        } else {
            Object d = date(t, today);
            if (d instanceof String err) {
                return fail(err);
            }
            if (d instanceof int[]) {
                return fail("Это день рождения без года — впишите возраст числом "
                        + "или полную дату, например 23.10.1999");
            }
            born = (LocalDate) d;
            if (born.isAfter(today)) {
                return fail("Дата рождения в будущем — проверьте год");
            }
            // YEARS.between counts completed years, so before this year's birthday the result is
            // one less than the year difference.
            age = (int) ChronoUnit.YEARS.between(born, today);
            dm = dayMonth(born.getDayOfMonth(), born.getMonthValue());
        }

        // This range check uses 1..MAX whatever min is, while the min check below is separate.
        if (age > MAX || age < 1) {
            return fail("Проверьте возраст — от 16 до 100 лет");
        }
        if (age < min) {
            return fail(UNDER);
        }
        // День рождения указан отдельно — сверяем его с возрастом.
        if (dm == null && !bd.isEmpty()) {
            Object bdate = date(bd, today);
            if (bdate instanceof String err) {
                return fail(err);
            }
            if (bdate instanceof int[] onlyDm) {
                dm = dayMonth(onlyDm[0], onlyDm[1]);
            } else {
                born = (LocalDate) bdate;
                int byDate = (int) ChronoUnit.YEARS.between(born, today);
                if (Math.abs(byDate - age) > 1) {
                    return fail("Возраст и дата рождения не сходятся — "
                            + "оставьте что-то одно");
                }
                age = byDate;
                // min is checked again because the age from the date can be one lower than the
                // typed one.
                if (age < min) {
                    return fail(UNDER);
                }
                dm = dayMonth(born.getDayOfMonth(), born.getMonthValue());
            }
        }
        return new Parsed(null, age, born, dm);
    }

    // --- возраст во времени: текущий возраст и день рождения ---

    /** Возраст на сегодня: по дате рождения, а если её нет — записанный
     *  возраст плюс дни рождения, прошедшие с момента записи. */
    public static int current(long age, String ageAt, String born, String birthday,
                              LocalDate today) {
        try {
            // A stored birth date takes priority; if it fails to parse, the code falls back to the
            // recorded age.
            if (born != null && !born.isEmpty()) {
                return (int) ChronoUnit.YEARS.between(LocalDate.parse(born), today);
            }
        } catch (DateTimeException ignored) {
        }
        if (age <= 0) {
            return 0;
        }
        LocalDate at;
        try {
            at = ageAt == null || ageAt.isEmpty()
                    ? today : LocalDate.parse(ageAt.length() > 10 ? ageAt.substring(0, 10) : ageAt);
        } catch (DateTimeException e) {
            return (int) age;   // дата записи не разобрана — показываем как записали
        }
        int[] dm = birthday == null ? null : dm(birthday);
        int years = 0;
        if (dm == null) {
            years = (int) ChronoUnit.YEARS.between(at, today);
        } else {
            // Counts birthdays strictly after the recording day and up to today, so a birthday on
            // the recording day itself is not counted twice.
            for (int y = at.getYear(); y <= today.getYear(); y++) {
                LocalDate bd = on(y, dm[0], dm[1]);
                if (bd.isAfter(at) && !bd.isAfter(today)) {
                    years++;
                }
            }
        }
        // max guards against a negative difference when the recording date is later than today.
        return (int) age + Math.max(0, years);
    }

    /** Сегодня — день рождения участника? (дата хранится как «dd.MM»). */
    public static boolean birthdayToday(String birthday, LocalDate today) {
        int[] d = birthday == null ? null : dm(birthday);
        // on moves 29 February to the 28th in non-leap years, so such birthdays still match once a
        // year.
        return d != null && on(today.getYear(), d[0], d[1]).equals(today);
    }

    /** «dd.MM» → «23 октября». */
    public static String pretty(String birthday) {
        int[] d = birthday == null ? null : dm(birthday);
        return d == null ? "" : d[0] + " " + MONTHS_GEN[d[1] - 1];
    }

    /** Русское слово возраста: 1 год / 2 года / 5 лет / 21 год… */
    public static String years(int n) {
        // 21 gives "год", 22 gives "года", and 11 through 14 give "лет" through the m100
        // exceptions.
        int m10 = n % 10, m100 = n % 100;
        return n + (m10 == 1 && m100 != 11 ? " год"
                : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? " года" : " лет");
    }

    /** Человекочитаемое описание результата разбора. */
    public static String explain(Parsed p) {
        if (!p.ok()) {
            return p.error();
        }
        return years(p.age()) + (p.birthday() != null
                ? ", день рождения " + pretty(p.birthday()) : "");
    }

    private static String norm(String t) {
        return t == null ? "" : t.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static Parsed fail(String error) {
        return new Parsed(error, 0, null, null);
    }

    /** {@link LocalDate} — полная дата; {@code int[]{день, месяц}} — без
     *  года (день рождения); строка — текст ошибки. */
    private static Object date(String t, LocalDate today) {
        Matcher m = ISO.matcher(t);
        if (m.matches()) {
            // Every pattern uses matches(), so the whole normalized string must fit a single form.
            return full(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(1)), today);
        }
        m = NUM_DATE.matcher(t);
        if (m.matches()) {
            int d = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2));
            if (m.group(3) == null) {
                return valid(d, mo) ? new int[]{d, mo}
                        : "Нет такой даты — день.месяц, например 23.10";
            }
            // A two-digit year is expanded by year() before full validates the date.
            return full(d, mo, year(m.group(3), today), today);
        }
        m = WORD_DATE.matcher(t);
        if (m.matches()) {
            int mo = month(m.group(2));
            int d = Integer.parseInt(m.group(1));
            if (mo == 0) {
                return "Не понял месяц — например, 23 октября или 23.10";
            }
            if (m.group(3) == null) {
                return valid(d, mo) ? new int[]{d, mo} : "Нет такой даты";
            }
            return full(d, mo, year(m.group(3), today), today);
        }
        return "Не понял — впишите возраст числом (25) или дату рождения (23.10.1999)";
    }

    private static Object full(int d, int mo, int y, LocalDate today) {
        try {
            LocalDate x = LocalDate.of(y, mo, d);
            // LocalDate.of throws for impossible dates such as 31.04, and years more than 120
            // before the current year are rejected.
            if (y < today.getYear() - 120) {
                return "Проверьте год рождения";
            }
            return x;
        } catch (DateTimeException e) {
            return "Нет такой даты — день.месяц.год, например 23.10.1999";
        }
    }

    private static int year(String y, LocalDate today) {
        int n = Integer.parseInt(y);
        if (y.length() == 4) {
            return n;
        }
        int cur = today.getYear() % 100;
        // Two-digit years pivot on the current year, e.g. in a year ending 24, "99" gives 1999
        // while "05" and "24" give 2005 and 2024.
        return n > cur ? 1900 + n : 2000 + n;
    }

    private static int month(String w) {
        for (int i = 0; i < 12; i++) {
            // "мар" at index 2 is tested before the short prefix "ма", so "марта" resolves to 3
            // and "мая" to 5.
            if (w.startsWith(MONTHS[i]) || w.equals(MONTHS_GEN[i])) {
                return i + 1;
            }
        }
        return w.startsWith("май") ? 5 : 0;
    }

    private static boolean valid(int d, int mo) {
        if (mo < 1 || mo > 12 || d < 1) {
            return false;
        }
        // Year 2000 is a leap year, so 29.02 counts as valid.
        return d <= LocalDate.of(2000, mo, 1).lengthOfMonth(); // 29 фев — ок
    }

    private static String dayMonth(int d, int mo) {
        return String.format(Locale.ROOT, "%02d.%02d", d, mo);
    }

    private static int[] dm(String s) {
        // A malformed or impossible stored birthday returns null, and every caller then treats the
        // birthday as unknown.
        Matcher m = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})").matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        int d = Integer.parseInt(m.group(1)), mo = Integer.parseInt(m.group(2));
        return valid(d, mo) ? new int[]{d, mo} : null;
    }

    private static LocalDate on(int y, int d, int mo) {
        return mo == 2 && d == 29 && !Year.isLeap(y)
                ? LocalDate.of(y, 2, 28) : LocalDate.of(y, mo, d);
    }
}
