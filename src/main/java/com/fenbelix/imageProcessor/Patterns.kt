/*
 * Holds regex source text for sorting lines of scanned text into web addresses, phone numbers,
 * extensions, address parts, cities, departments, company hints, email addresses, countries, job
 * titles and mail domains. Nothing here compiles or runs a pattern; the object only supplies
 * strings that a caller turns into regexes. In every array, each element except the last ends in
 * '|', so joining the elements in order with no separator gives one alternation. The word lists
 * for addresses, departments, companies, countries and job titles carry no (?i) flag, so how they
 * treat mixed-case text depends on the flags or lowercasing the caller applies.
 */
package com.fenbelix.imageProcessor

/**
 * A singleton of constant values with no state or methods, so any caller can read these fields in
 * any order.
 */
object Patterns {
    val WEB_PATTERN: String =
        "(^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$)"
    /**
     * Each element describes one layout of a phone number: digit groups of fixed width split by
     * spaces, dashes, slashes, dots, brackets or parentheses, with or without a leading '+'. For
     * example, "+1 (555) 123-4567" fits "\+\d{1} \(\d{3}\) \d{3}-\d{4}". The trailing '+' on each
     * group lets the same layout repeat back to back. An unescaped '.' between digit groups
     * matches any single character, so "0412 345 678" also fits "\d{4}.\d{3}.\d{3}". A new element
     * must end in '|', and only the last element may go without it.
     */
    val PHONE_PATTERNS = arrayOf(
        "(\\+\\d{2} \\(\\d{1}\\)\\d{3} \\d{3} \\d{3})+|",
/*with one space between country code and phone Number*/
        "(\\+\\d{1,3} \\d{3} \\d{7})+|",
/*with dash between country code and phone Number*/
        "(\\+\\d{2}-\\d{10})+|",
/*with 1 space between country code and phone Number*/
        "(\\+\\d{2} \\d{10})+|",
        "(\\+\\d{1} \\(\\d{3}\\) \\d{3} \\d{4})+|",
        "(\\+\\d{2} \\(\\d{1}\\)\\d{1} \\d{4} \\d{4})+|",
        "(\\+\\d{2} \\d{3} \\d{3} \\d{3})+|",
        "(\\+\\d{2} \\(\\d{1}\\)\\d{1} \\d{3} \\d{2} \\d{2})+|",
        "(\\+\\d{7} \\d{4})+|",
        "(\\+\\d{1}-\\d{3}-\\d{3}-\\d{4})+|",
/*without any space*/
        "(\\+\\d{11})+|",
        "(\\+\\d{2} \\d{1} \\d{4} \\d{4})+|",
        "(\\+\\d{1} \\(\\d{3}\\)\\d{3} \\d{4})+|",
        "(\\+\\d{2} \\(\\d{1}\\) \\d{4} \\d{4})+|",
        "(\\+\\d{2} \\(\\d{1}\\) \\d{3} \\d{3} \\d{3})+|",
        "(\\+\\d{3} \\d{4} \\d{4})+|",
        "(\\+\\d{2}-\\d{5}-\\d{5})+|",
        "(\\+\\d{1}\\d{4} \\d{3} \\d{3})+|",
        "(\\+\\d{2} \\d{10})+|",
        "(\\+\\d{3} \\d{7})+|",
/*Sring (4digit space 3digit space 3digit)*/
        "(\\+\\d{4} \\d{3} \\d{3})+|",
/*Sring (5digit space 5digit)*/
        "(\\+\\d{5} \\d{5})+|",
        "(\\+\\d{4}.\\d{3}.\\d{3})+|",
        "(\\+\\d{1}-\\d{3}-\\d{3}-\\d{4})+|",
/*Sring (2digit plus space * 5digit space 4digit)*/
        "(\\+\\d{2} \\d{5} \\d{4})+|",
/*Sring (2digit plus space * 5digit space 5digit)*/
        "(\\+\\d{2} \\d{5} \\d{5})+|",
/*Sring (2digit plus space only space 4digit space 4digit)*/
        "(\\+\\d{2} \\d{1} \\d{4} \\d{4})+|",
        "(\\+\\d{2}-\\d{1}-\\d{4}-\\d{4})+|",
        "(\\+\\d{2}-\\d{2}-\\d{4} \\d{4})+|",
        "(\\+\\d{2}-\\d{2}-\\d{4}-\\d{4})+|",
        "(\\+\\d{2}-\\d{5}-\\d{5})+|",
        "(\\+\\d{2}.\\d{5}.\\d{5})+|",
        "(\\+\\d{2} \\d{5} \\d{5})+|",
        "(\\+\\d{3}.\\d{3}.\\d{4})+|",
        "(\\+\\d{4}-\\d{3}-\\d{3})+|",
        "(\\+\\d{3}\\/\\d{3}-\\d{4})+|",
        "(\\+\\d{3}-\\d{3}-\\d{4})+|",
        "(\\+\\d{3}/\\d{3}-\\d{4})+|",
        "(\\+\\d{1} \\d{4} \\d{3} \\d{3})+|",
        "(\\+\\(\\+\\d{2}\\) \\d{1} \\d{4} \\d{4})+|",
        "(\\+\\(\\+\\d{2}\\) \\d{3} \\d{3} \\d{3})+|",
        "(\\+\\d{2} \\d{3} \\d{2} \\d{2} \\d{2})+|",
        "(\\+\\d{1} \\(\\d{3}\\) \\d{3}-\\d{4})+|",
        "(\\+\\d{2} \\d{3} \\d{7})+|",
        "(\\+\\d{1}.\\d{3}.\\d{3}.\\d{4})+|",
/*with space between country code and phone Number*/
        "(\\d{2} \\d{10})+|",
        "(\\d{3} \\d{7})+|",
/*begins with 4 digit  space 3 digit  space 3 digit*/
        "(\\d{4} \\d{3} \\d{3})+|",
/*begins with 5 digit and 5 digit separated by space*/
        "(\\d{5} \\d{5})+|",
/* 4digit dot 3digit dot 3digit*/
        "(\\d{4}.\\d{3}.\\d{3})+|",
/* 3digit dot 3digit dot 4digit*/
        "(\\d{3}.\\d{3}.\\d{4})+|",
/* 4 digit-3digit-3digit*/
        "(\\d{4}-\\d{3}-\\d{3})+|",
        "(\\d{3}\\/\\d{3}-\\d{4})+|",
        "(\\d{3}-\\d{3}-\\d{4})+|",
/* 3 digit/3digit-4digit*/
        "(\\d{3}/\\d{3}-\\d{4})+|",
        "(\\[\\d{3}\\]\\d{3}-\\d{4})+|",
        "(\\[\\d{3}\\] \\d{3}-\\d{4})+|",
        "(\\[\\d{3}\\]-\\d{3}-\\d{4})+|",
        "(\\(\\d{3}\\)-\\d{3}-\\d{4})+|",
        "(\\(\\d{3}\\) \\d{3}-\\d{4})+|",
        "(\\(\\d{3}\\)\\d{3} \\d{4})+|",
        "(\\(\\d{3}\\) \\d{3} \\d{4})+|",
        "(\\(\\d{3}\\) \\d{3}-\\d{4}x\\d{4})+|",
        "(\\d{3}\\) \\d{3}-\\d{4})+|",
/*begins with 2 digit and 4 digit separated by -*/
        "(\\d{2}-\\d{4}-\\d{4})+|",
/*begins with 2 digit and 4 digit separated by space*/
        "(\\d{2} \\d{4} \\d{4})+|",
/*begins with 2 digit space 1 digit space 4 digit space 4 digit*/
        "(\\d{2} \\d{1} \\d{4} \\d{4})+|",
        "(\\d{2}-\\d{1}-\\d{4}-\\d{4})+|",
        "(\\d{1}-\\d{3}-\\d{3}-\\d{4})+|",
/*begins with 2 digit space 5 digit space 4 digit*/
        "(\\d{2} \\d{5} \\d{4})+|",
        "(\\d{2} \\d{5} \\d{5})+|",
/*begins with 2 digit only space 4 digit space 4 digit*/
        "(\\d{2} \\d{1} \\d{4} \\d{4})+|",
        "(\\d{2}-\\d{1}-\\d{4}-\\d{4})+|",
        "(\\d{2}-\\d{2}-\\d{4} \\d{4})+|",
        "(\\d{2}-\\d{2}-\\d{4}-\\d{4})+|",
        "(\\d{2}-\\d{5}-\\d{5})+|",
        "(\\d{2}.\\d{5}.\\d{5})+|",
        "(\\d{2} \\d{5} \\d{5})+|",
        "(\\d{4}-\\d{7})+|",
        "(\\d{4}-\\d{7}, \\d{7})+|",
        "(\\d{4}-\\d{7},\\d{7})+|",
        "(\\d{4} \\d{2} \\d{2} \\d{2})+|",
        "(\\d{2} \\d{2} \\d{2} \\d{2} \\d{2})+|",
        "(\\d{2}-\\d{2} \\d{2} \\d{2} \\d{2})+|",
        "(\\d{2} \\(\\d{1}\\) \\d{1} \\d{4} \\d{4})+|",
        "(\\(\\d{1}\\) \\d{3} \\d{3} \\d{3})+|",
        "(\\d{5} \\d{3} \\d{3})+|",
        "(\\(\\d{2}\\) \\d{4} \\d{4})"
    )
    /**
     * Case-insensitive through (?i): a marker word such as x, xx, xxx or Ext, with an optional
     * ':', ',' or any one character after "Ext", then optional whitespace and 3 or 4 digits. For
     * example, "EXT 204" fits the fourth branch. The '+' after the digit group lets runs of 3 or 4
     * digits repeat, so "x 12345678" is taken as two groups of four.
     */
    val EXTENSION_PATTERNS = arrayOf(
        "(?i)(x)\\s*(\\d{3,4})+|",
        "(?i)(xx)\\s*(\\d{3,4})+|",
        "(?i)(xxx)\\s*(\\d{3,4})+|",
        "(?i)(Ext)\\s*(\\d{3,4})+|",
        "(?i)(Ext:)\\s*(\\d{3,4})+|",
        "(?i)(Ext.)\\s*(\\d{3,4})+|",
        "(?i)(Ext,)\\s*(\\d{3,4})"
    )
    /**
     * Mixes whole-line shapes with single keywords. The first element needs the entire input to be
     * non-digits, a 2 or 3 letter uppercase code and 4 to 9 digits; for example, "Springfield IL
     * 62704" fits with "IL" as the code. The fifth element fits "AB12 3CD, UK" as AB, 12, 3CD and
     * UK. A keyword such as "street" must sit at the start or end of the text or next to a
     * non-word character, so "street" inside "streetwise" does not match.
     */
    val ADDRESS_BLOCK_PATTERNS = arrayOf(
        "(^\\D+\\s*[A-Z]{2,3}\\s*\\d{4,9}$)+|",
        "(^?[a-z-A-Z,.]\\s*[A-Z.]{2,3}\\s*\\d{4,6}$)+|",
        "([A-Z]{2,3}) (\\d{4,6})+|",
        "(\\d{5,8}), ([A-Z]{2})+|",
        "([A-Z]{2,3})(\\d{2}) (\\d[A-Z]{2}), ([A-Z]{2})+|",
        "(\\d+[A-Z]{2,3}) ([A-Z-a-z]{3,18})+|",
        "(?:^|\\W)street(?:$|\\W)+|",
        "(?:^|\\W)room(?:$|\\W)+|",
        "(?:^|\\W)floor(?:$|\\W)+|",
        "(?:^|\\W)tower(?:$|\\W)+|",
        "(?:^|\\W)suite(?:$|\\W)+|",
        "(?:^|\\W)plaza(?:$|\\W)+|",
        "(?:^|\\W)plot(?:$|\\W)+|",
        "(?:^|\\W)plaza(?:$|\\W)+|",
        "(?:^|\\W)avenue(?:$|\\W)+|",
        "(?:^|\\W)lvl(?:$|\\W)+|",
        "(?:^|\\W)box(?:$|\\W)+|",
        "(?:^|\\W)square(?:$|\\W)+|",
        "(?:^|\\W)level(?:$|\\W)"
    )
    /**
     * One non-digit character and a space must come before the code, so the named group "code"
     * keeps them. For example, in "Austin, TX 78701" the group "code" is ", TX" and the group
     * "zip" is "78701". Text that begins directly with the code, such as "TX 78701", finds no
     * character and space before it, so it fails here.
     */
    val STATE_CODE_ZIP_PATTERN: String =
        "(?<code>\\D [A-Z-a-z,.]{2,3})\\s*(?<zip>\\d{4,7})"
    /**
     * Drops the character-and-space prefix and leaves the code group unnamed, so "TX78701" fits
     * and only "zip" can be read by name. Because nothing is anchored, the pattern can also fit
     * inside a longer run of letters.
     */
    val STATE_CODE_ZIP_PATTERN2: String =
        "([A-Z-a-z,.]{2,3})\\s*(?<zip>\\d{4,7})"
    /**
     * The first element requires the input to begin with a digit and then takes the rest of the
     * line. Without the MULTILINE flag, '^' and '$' refer to the whole input, not to each line.
     * The other elements are lowercase keywords such as compass directions and street types,
     * bounded by a non-word character or by an end of the input.
     */
    val ADDRESS_LINE_PATTERNS = arrayOf(
        "(^[0-9].*$)+|",
        "(?:^|\\W)street(?:$|\\W)+|",
        "(?:^|\\W)room(?:$|\\W)+|",
        "(?:^|\\W)hwy(?:$|\\W)+|",
        "(?:^|\\W)floor(?:$|\\W)+|",
        "(?:^|\\W)tower(?:$|\\W)+|",
        "(?:^|\\W)plaza(?:$|\\W)+|",
        "(?:^|\\W)lane(?:$|\\W)+|",
        "(?:^|\\W)east(?:$|\\W)+|",
        "(?:^|\\W)west(?:$|\\W)+|",
        "(?:^|\\W)north(?:$|\\W)+|",
        "(?:^|\\W)south(?:$|\\W)+|",
        "(?:^|\\W)plot(?:$|\\W)+|",
        "(?:^|\\W)plaza(?:$|\\W)+|",
        "(?:^|\\W)avenue(?:$|\\W)+|",
        "(?:^|\\W)lvl(?:$|\\W)+|",
        "(?:^|\\W)box(?:$|\\W)+|",
        "(?:^|\\W)square(?:$|\\W)+|",
        "(?:^|\\W)level(?:$|\\W)"
    )
    /**
     * The non-capturing part after the first word is not optional, so the city must have at least
     * two words joined by whitespace or a hyphen. For example, "San Jose, 95112" gives city "San
     * Jose," with the comma kept, and zip "95112". A single word such as "Boston 02108" finds no
     * second word before the digits, so it does not match.
     */
    val CITY_PATTERN: String = "(?<city>[A-Z-a-z]+(?:[\\s-][A-Z-a-z,.]+))\\s*(?<zip>\\d{4,7})"
    /**
     * Needs a comma, optional whitespace, a city and a second comma that ends the input; for
     * example, "12 Main St, Springfield," gives city "Springfield". Inside the class, '\s' and '*'
     * are literal members, so whitespace and asterisks can be part of the city name.
     */
    val CITY_NAME_PATTERN: String = "\\,\\s*(?<city>[A-Z-a-z\\s*]+)\\,$"
    /**
     * Finds a run of 9 to 50 characters made only of digits, whitespace and the punctuation used
     * in phone numbers, such as '+', brackets, parentheses, slashes, dots and colons. For example,
     * "(02) 1234 5678" has 14 such characters and fits. Any letter ends the run.
     */
    val NUMBER_LINE_IDENTIFIER = "([0-9-,.:\\[\\]\\(\\)\\\\\\/+\\s*]{9,50})"

    /**
     * Each keyword must sit between non-word characters or the ends of the input, and the matched
     * text includes those bounding characters. For example, " services," in "IT services, north"
     * is the match, not just "services".
     */
    val DEPARTMENT_PATTERNS = arrayOf(
        "(?:^|\\W)department(?:$|\\W)+|",
        "(?:^|\\W)medical(?:$|\\W)+|",
        "(?:^|\\W)technical(?:$|\\W)+|",
        "(?:^|\\W)financial(?:$|\\W)+|",
        "(?:^|\\W)investment(?:$|\\W)+|",
        "(?:^|\\W)trade(?:$|\\W)+|",
        "(?:^|\\W)services(?:$|\\W)+|",
        "(?:^|\\W)school(?:$|\\W)"
    )
    /**
     * Uses the same bounding as the department words. For example, in "Acme ltd." the match is "
     * ltd.", but "ltdx" does not match because 'x' is a word character. Short entries such as "lp"
     * match only when they stand alone as a word.
     */
    val COMPANY_HINT_PATTERNS = arrayOf(
        "(?:^|\\W)council(?:$|\\W)+|",
        "(?:^|\\W)inc(?:$|\\W)+|",
        "(?:^|\\W)corporation(?:$|\\W)+|",
        "(?:^|\\W)contractor(?:$|\\W)+|",
        "(?:^|\\W)analytics(?:$|\\W)+|",
        "(?:^|\\W)pvt(?:$|\\W)+|",
        "(?:^|\\W)ltd(?:$|\\W)+|",
        "(?:^|\\W)limited(?:$|\\W)+|",
        "(?:^|\\W)builders(?:$|\\W)+|",
        "(?:^|\\W)llc(?:$|\\W)+|",
        "(?:^|\\W)lp(?:$|\\W)+|",
        "(?:^|\\W)llp(?:$|\\W)+|",
        "(?:^|\\W)solutions(?:$|\\W)+|",
        "(?:^|\\W)incorporation(?:$|\\W)"
    )
    /**
     * Allows no spaces or dashes, only digits, '+', parentheses and square brackets, for 9 to 20
     * characters. For example, "+15551234567" (12 characters) fits, while "555 1234" fails on the
     * space.
     */
    val CAN_BE_A_NUMBER = "([0-9+\\(\\)\\[\\]]{9,20})"
    /**
     * Not anchored and greedy, so in "123456789" the first match is the seven digits "1234567".
     */
    val DIGIT_ZIP = "(\\d{4,7})"
    /**
     * Same shape as DIGIT_ZIP but for runs of 3 to 5 digits.
     */
    val DIGIT_EXT = "(\\d{3,5})"
    /**
     * Matches only when the input starts with 'e' or 'E', and it captures everything up to the end
     * of the line.
     */
    val STARTS_WITH_E: String = "(^[eE].*)"
    val EMAIL_PATTERNS: String =
        "(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))"
    /**
     * Lowercase names joined by '|' form a single alternation with no anchors or word boundaries,
     * so a name can match inside longer text. Branches are tried from left to right, and the first
     * one that fits at a position wins. "congo democratic republic" is listed before "congo", so
     * the longer name is reported when both could fit. Entries are read as regex, so characters
     * such as '.' keep their regex meaning.
     */
    val COUNTRY_TITLE: String =
        "afghanistan|aland islands|albania|algeria|american samoa|andorra|angola|anguilla|antarctica|antigua and barbuda|argentina|armenia|aruba|ascension island|australia|austria|azerbaijan|bahamas|bahrain|barbados|bangladesh|belarus|belgium|belize|benin|bermuda|bhutan|botswana|bolivia|bosnia and herzegovina|bouvet island|brazil|british indian ocean territory|brunei darussalam|bulgaria|burkina faso|burundi|cambodia|cameroon|canada|cape verde|cayman islands|central african republic|chad|chile|china|christmas island|cocos islands|colombia|comoros|congo democratic republic|congo|cook islands|costa rica|cote d'ivoire|croatia|cuba|cyprus|czech republic|denmark|djibouti|dominican republic|dominica|east timor|ecuador|egypt|el salvador|equatorial guinea|eritrea|estonia|ethiopia|falkland islands|faroe islands|fiji|finland|france|french guiana|french polynesia|french southern territories|macedonia|gabon|gambia|georgia|germany|ghana|gibraltar|greece|greenland|grenada|guadeloupe|guam|guatemala|guernsey|guinea|guyana|haiti|heard and mcdonald islands|honduras|hong kong|hungary|iceland|india|indonesia|iran|iraq|ireland|israel|isle of man|italy|jersey|jamaica|japan|jordan|republic of kazakhstan|kenya|kiribati|north korea|south korea|kosovo|kuwait|kyrgyzstan|laos|latvia|lebanon|liechtenstein|liberia|libya|lesotho|lithuania|luxembourg|macau|madagascar|malawi|malaysia|maldives|mali|malta|marshall islands|martinique|mauritania|mauritius|mayotte|mexico|micronesia|moldova|monaco|montenegro|montserrat|morocco|mozambique|myanmar|namibia|nauru|nepal|netherlands|netherlands antilles|new caledonia|new zealand|nicaragua|niger|nigeria|norfolk island|northern mariana islands|norway|oman|pakistan|palau|palestinian territory|panama|papua new guinea|paraguay|peru|philippines|pitcairn|poland|portugal|puerto rico|qatar|reunion|romania|russian federation|rwanda|saint kitts and nevis|saint lucia|saint vincent & the grenadines|samoa|san marino|sao tome and principe|saudi arabia|senegal|serbia|seychelles|sierra leone|singapore|slovenia|slovak republic|solomon islands|somalia|south africa|spain|sri lanka|st. helena|st. pierre and miquelon|sudan|suriname|svalbard & jan mayen islands|swaziland|sweden|switzerland|syria|taiwan|tajikistan|tanzania|thailand|togo|tokelau|tonga|trinidad and tobago|tunisia|turkey|turkmenistan|turks and caicos islands|tuvalu|uganda|ukraine|united arab emirates|united kingdom|united states|us minor outlying islands|uruguay|uzbekistan|vanuatu|vatican|venezuela|vietnam|british virgin islands|virgin islands (u.s.)|wallis and futuna islands|western sahara|yemen|zambia|zimbabwe"
    /**
     * The outer parentheses are Kotlin grouping, not part of the string, so the regex has no
     * enclosing group. There are no word boundaries, so a short branch also fits inside longer
     * words; for example, "coo" matches the start of "coordinator". Multi-word titles such as
     * "board member" need the exact single space shown.
     */
    val JOB_TITLE_ENGLISH: String =
        ("minister|svp|general|diplomate|assemblymember|coo|foreman|technician|sergeant|senator|planner|dean|detective|dentist|vp|liaison|evp|scientist|inspector|advisory|md|buyer|nurse|physician|analyst|chancellor|practitioner|realtor|advisor|adviser|coordinator|receptionist|coach|representative|secretary|partner|project estimator|assistant|junior|adviser|leed|consultant|superintendent|supervisor|vice|supervisor|recruiter|doctor|presenter|planer|painter|monitor|marketeer|investor|inventor|mentor|importer|illustrator|illusionist|financier|farmer|expert|engineer|employer|educator|dealer|customer|co-owner|president|manager|professor|director|head|chief|associate|lead|leader|chairman|executive|treasurer|editor|founder|co-founder|officer|strategist|designer|marketing|technical|board member|operating|deputy|lawyer|artist|programmer|senior|researcher|principle|principal|accountant|account manager|acoustics|actor|additive|admin|commissioner|owner|lecturer|administrator|campaigner|bookkeeper|barber|auditor|attorney|architect|anchor|agent|trainer|trainee|trader|volunteer|teacher|support|specialist|advocate|salesman|sales manager|administrative")
    /**
     * Built the same way as the English list. A few entries begin with a capital letter, so
     * without a case-insensitive flag they match only capitalized text, while the lowercase
     * entries match only lowercase text.
     */
    val JOB_TITLE_ITALIAN: String =
        ("rappresentante|segretaria|partner|assoc|adviser|consulente|sovrintendente|supervisore|Vice|supervisore|reclutatore|medico|presentatore|pialla|pittore|Monitor|marketeer|investitori|inventore|mentore|importatore|illustratore|illusionista|finanziere|contadino|esperto|ingegnere|datoredilavoro|educatore|rivenditore|clienti|co-proprietario|presidente|direttore|professore|direttore|testa|chief|associato|piombo|presidente|esecutivo|tesoriere|editore|fondatore|co-fondatore|ceo|cmo|membro|ufficiale|deputato|avvocato|artista|programmatore|senior|ricercatore|principio|contabile|accountmanager|acustica|attore|additivo|admin|commissario|proprietario|amministratore|attivista|contabile|contabile|barbiere|revisorecontabile|avvocato|architetto|ancora|agente|istruttore|apprendista|commerciante|volontario|insegnante|supporto|specialista|avvocato|commesso|responsabilecommerciale|amministrativo")
    /**
     * Built the same way as the English list, with accented letters that must match exactly.
     * Unaccented input such as "president" does not match the accented "président" branch.
     */
    val JOB_TITLE_FRENCH: String =
        ("représentant|secrétaire|partenaire|conseiller|conseiller|surintendant|superviseur|vice|superviseur|recruteur|médecin|présentateur|planificateur|peintre|moniteur|acheteur|investisseur|mentor|importateur|illustrateur|illusionniste|financier|agriculteur|expert|ingénieur|employeur|éducateur|vendeur|copropriétaire|président|directeur|professeur|directeur|chef|associé|directeur|président|cadre|trésorier|rédacteur|fondateur|co-fondateur|directeurgénéral|cmo|membre|officier|député|avocat|artiste|programmeur|chercheur|principe|comptable|directeurdecomptes|acoustique|acteur|additif|administrateur|propriétaire|administrateur|agentdecampagne|comptable|coiffeur|auditeur|avocat|architecte|ancre|agent|formateur|stagiaire|trader|bénévole|enseignant|soutien|spécialiste|avocat|vendeur|directeurdesventes|administratif")
    /**
     * Mail domain names joined by '|' form one alternation with no anchors. Each unescaped dot
     * matches any character, and an entry can also match inside a longer domain that contains it.
     * A new domain only needs a '|' before it to join the alternation.
     */
    val COMPANY_TO_IGNORE: String =
        "012.net.il|126.com|163.com|1and1.com|acsalaska.net|adelphia.net|aim.com|airmail.net|alaska.net|alice.it|alltel.blackberry.com|alltel.net|ameritech.net|aol.co|aol.com|archstonemail.com|arnet.com.ar|attbi.com|att-mail.com|att.blackberry.net|att.net|att.yahoo.com|attmail.com|atuonline.net|bell.blackberry.net|bellatlantic.net|bellnet.ca|bellsouth.net|bigpond.com|bigpond.net.au|blackberry.net|bluelight.net|bluewin.ch|blueyonder.co.uk|bt.com|btinternet.com|cableone.net|caramail.com|cavtel.net|central.cox.net|centurylink.net|centurytel.net|charter.net|charterinternet.com|choiceonemail.com|citlink.net|clds.net|clearchannel.com|clearwire.net|coastalnow.net|cochill.net|comast.net|comcast.net|compaq.net|compuserve.com|concast.net|concentric.net|coqui.net|cox.net|craigslist.org|cs.com|cswnet.com|ctc.net|cypresscommunications.net|dbmail.com|desksms.appspotchat.com|directnic.com|dishmail.net|docomo.ne.jp|earthlink.com|earthlink.net|east.cox.net|emadisonriver.com|emadisonriver.net|email.com|email.it|email.msn.com|emailworx.net|embargmail.com|embarq.com|embarqmail.com|emirates.net.ae|epix.net|erols.com|eudoramail.com|excite.com|facebook.com|facebookmail.com|fastmail.fm|fibertel.com.ar|flash.net|free.fr|freemail.hu|freeserve.co.uk|frontier.com|frontiernet.net|fsmail.net|fuse.net|gallatinriver.net|gmail.com|games.com|gci.net|gmail.co|gmail.com|gmail.net|gmaill.com|gmal.com|gmil.com|gmx.com|gmx.de|gmx.fr|gmx.net|gobrainstorm.net|godaddy.com|googlegroups.com|googlemail.com|grics.net|gte.net|gulftel.com|gvni.com|hanmail.net|hetnet.nl|home.com|home.nl|hotmai.com|hotmail.be|hotmail.ca|hotmail.co|hotmail.co.id|hotmail.co.il|hotmail.co.in|hotmail.co.jp|hotmail.co.nz|hotmail.co.uk|hotmail.com|hotmail.com.ar|hotmail.com.br|hotmail.com.co|hotmail.com.mx|hotmail.com.sg|hotmail.com.tr|hotmail.de|hotmail.dk|hotmail.es|hotmail.fi|hotmail.fr|hotmail.gr|hotmail.ie|hotmail.it|hotmail.my|hotmail.nl|hotmail.no|hotmail.org|hotmail.ph|hotmail.ru|hotmail.se|hotmail.sg|hotmal.com|hughes.net|hush.com|hushmail.com|icloud.com|ig.com.br|imail.org|iname.com|inbox.com|indeedemail.com|insight.com|insightbb.com|isp.netscape.com|ix.netcom.com|juno.com|katamail.com|laposte.net|latinmail.com|lavabit.com|libero.it|live.be|live.ca|live.co.uk|live.com|live.com.ar|live.com.mx|live.de|live.fr|live.it|live.nl|localnet.com|love.com|lycos.com|m.evernote.com|mac.com|madisonriver.biz|mail.com|mail.mil|mail.ru|mail.yahoo.com|mailcity.com|mailhec.net|mchsi.com|me.com|mebtel.net|megapathdsl.net|mindspring.com|mixmail.com|mosquitonet.com|mpowercom.net|msn.com|mweb.co.za|myairmail.com|mypixmessages.com|myself.com|nctv.com|necoxmail.com|netcom.com|netscape.net|netzero.com|netzero.net|neuf.fr|newnorth.net|nextel.blackberry.net|ntlworld.com|nvbell.net|o2.co.uk|onemain.com|online.de|onmicrosoft.com|operamail.com|optimum.net|optonline.net|optusnet.com.au|orange.fr|orange.net|outlook.com|pacbell.net|pacific.net.sg|pacifier.com|peoplepc.com|pipeline.com|planet.nl|pobox.com|prodigy.net|prodigy.net.mx|prtc.net|q.com|qmail.com|qq.com|qwest.net|rambler.ru|rcn.com|reagan.com|rediffmail.com|rediffmailpro.com|registerapi.com|reply.craigslist.org|reply.facebook.com|roadrunner.com|rocketmail.com|rogers.blackberry.net|rogers.com|rr.com|safe-mail.net|sbcglobal.net|sccoast.net|sci-us.com|seanet.com|seznam.cz|sfr.fr|shaw.ca|sina.com|singnet.com.sg|sky.com|skynet.be|snet.net|sonic.net|speakeasy.net|speedy.com.ar|sprint.blackberry.com|sprint.blackberry.net|sprint.com|sprintmail.com|sprintpcs.com|sprynet.com|starpower.net|surewest.net|swbell.net|sympatico.ca|t-online.de|talk.google.com|talktalk.co.uk|telenet.be|telkomsa.net|telus.blackberry.net|telus.com|telus.net|terra.com.br|tin.it|tiscali.co.uk|tiscali.it|tmo.blackberry.net|tmomail.net|tvcablenet.be|twcable.com|txt.voice.google.com|uol.com.br|usa.net|valornet.com|verizon.net|virgilio.it|virgin.net|virginmedia.com|vnet.net|voo.be|vtext.com|vzw.blackberry.com|vzw.blackberry.net|wanadoo.co.uk|wanadoo.fr|wans.net|web.de|webtv.net|west.cox.net|wildak.net|wildblue.net|windowslive.com|windstream.net|worldnet.att.net|wow.com|wp.pl|xs4all.nl|xtra.co.nz|y7mail.com|yahoo.ca|yahoo.co.id|yahoo.co.in|yahoo.co.uk|yahoo.com|yahoo.com.ar|yahoo.com.au|yahoo.com.br|yahoo.com.cn|yahoo.com.co|yahoo.com.hk|yahoo.com.in|yahoo.com.mx|yahoo.com.my|yahoo.com.ph|yahoo.com.sg|yahoo.com.tr|yahoo.com.tw|yahoo.com.ve|yahoo.com.vn|yahoo.de|yahoo.es|yahoo.fr|yahoo.in|yahoo.it|yahoogroups.com|yandex.ru|ygm.com|ymail.com|zianet.com|ziggo.nl|zoho.com|btconnect.com|nhs.net|cantv.net|us.com|vzwpix.com|mcd.com|vresp.com|midco.net|telefonica.net|vsnl.net|consolidated.net|chartermi.net|myway.com|stanfordalumni.org|ssmb.com|kindle.com|talk21.com|appspotmail.com|in.com|plus.com"
}
