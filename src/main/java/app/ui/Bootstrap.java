/*
 * Keeps two pieces of start-up state and a fixed country table. init records the time of the first
 * call in started and counts every call in bootCount, so repeated calls within one run keep the
 * original time. getCountries hands out the table of names and calling codes, which the invite
 * screen reads by a shared index. When the class is first initialized, the static block calls
 * Static.regClass with 50 and then the empty cinitclone. This happens before any of these methods
 * can run.
 */
package app.ui;

import java.util.Date;

/**
 * Start-up bookkeeping of the chat MIDlet, and the country names with their calling codes that
 * the invite screen lists (row 0 the names, row 1 the codes, in the same order).
 */
public final class Bootstrap {
	/** Time of the first start and the number of starts in this run */
	public static Date started;
	/**
	 * Zero until init first runs; each init call adds one, so the first start leaves it at 1 and a
	 * second call within the same run makes it 2.
	 */
	public static int bootCount;

	/**
	 * A calling code can belong to several names, so a code does not identify a country.
	 * Australia, Christmas Island and Cocos (Keeling) Islands all map to +61, and Canada and the
	 * United States both map to +1. Being final fixes only the outer reference; the inner arrays
	 * can still be written through the array that getCountries returns.
	 */
	private static final String[][] countries = {
		{
			"Afghanistan", "Aland Islands", "Albania", "Algeria", "American Samoa",
			"Andorra", "Angola", "Anguilla", "Antarctica", "Antigua and Barbuda",
			"Argentina", "Armenia", "Aruba", "Ascension Island", "Australia",
			"Austria", "Azerbaijan", "Bahamas", "Bahrain", "Bangladesh",
			"Barbados", "Belarus", "Belgium", "Belize", "Benin",
			"Bermuda", "Bhutan", "Bolivia", "Bonaire, Sint Eustatius and Saba", "Bosnia and Herzegovina",
			"Botswana", "Bouvet Island", "Brazil", "British Indian Ocean Territory", "British Virgin Islands",
			"Brunei", "Bulgaria", "Burkina Faso", "Burundi", "Cambodia",
			"Cameroon", "Canada", "Cape Verde", "Cayman Islands", "Central African Republic",
			"Chad", "Chile", "China", "Christmas Island", "Cocos (Keeling) Islands",
			"Colombia", "Comoros", "Congo", "Congo, Democratic Republic", "Cook Islands",
			"Costa Rica", "Cote d'Ivoire", "Croatia", "Cuba", "Curacao",
			"Cyprus", "Czech Republic", "Denmark", "Djibouti", "Dominica",
			"Dominican Republic", "Ecuador", "Egypt", "El Salvador", "Equatorial Guinea",
			"Eritrea", "Estonia", "Eswatini", "Ethiopia", "Falkland Islands",
			"Faroe Islands", "Fiji", "Finland", "France", "French Guiana",
			"French Polynesia", "French Southern Territories", "Gabon", "Gambia", "Georgia",
			"Germany", "Ghana", "Gibraltar", "Greece", "Greenland",
			"Grenada", "Guadeloupe", "Guam", "Guatemala", "Guernsey",
			"Guinea", "Guinea-Bissau", "Guyana", "Haiti", "Heard Island and McDonald Islands",
			"Holy See (Vatican City)", "Honduras", "Hong Kong", "Hungary", "Iceland",
			"India", "Indonesia", "Iran", "Iraq", "Ireland",
			"Isle of Man", "Israel", "Italy", "Jamaica", "Japan",
			"Jersey", "Jordan", "Kazakhstan", "Kenya", "Kiribati",
			"Korea, North", "Korea, South", "Kosovo", "Kuwait", "Kyrgyzstan",
			"Laos", "Latvia", "Lebanon", "Lesotho", "Liberia",
			"Libya", "Liechtenstein", "Lithuania", "Luxembourg", "Macao",
			"Madagascar", "Malawi", "Malaysia", "Maldives", "Mali",
			"Malta", "Marshall Islands", "Martinique", "Mauritania", "Mauritius",
			"Mayotte", "Mexico", "Micronesia", "Moldova", "Monaco",
			"Mongolia", "Montenegro", "Montserrat", "Morocco", "Mozambique",
			"Myanmar", "Namibia", "Nauru", "Nepal", "Netherlands",
			"New Caledonia", "New Zealand", "Nicaragua", "Niger", "Nigeria",
			"Niue", "Norfolk Island", "North Macedonia", "Northern Mariana Islands", "Norway",
			"Oman", "Pakistan", "Palau", "Palestine", "Panama",
			"Papua New Guinea", "Paraguay", "Peru", "Philippines", "Pitcairn Islands",
			"Poland", "Portugal", "Puerto Rico", "Qatar", "Reunion",
			"Romania", "Russia", "Rwanda", "Saint Barthelemy", "Saint Helena",
			"Saint Kitts and Nevis", "Saint Lucia", "Saint Martin", "Saint Pierre and Miquelon", "Saint Vincent and the Grenadines",
			"Samoa", "San Marino", "Sao Tome and Principe", "Saudi Arabia", "Senegal",
			"Serbia", "Seychelles", "Sierra Leone", "Singapore", "Sint Maarten",
			"Slovakia", "Slovenia", "Solomon Islands", "Somalia", "South Africa",
			"South Georgia and the South Sandwich Islands", "South Sudan", "Spain", "Sri Lanka", "Sudan",
			"Suriname", "Svalbard and Jan Mayen", "Sweden", "Switzerland", "Syria",
			"Taiwan", "Tajikistan", "Tanzania", "Thailand", "Timor-Leste",
			"Togo", "Tokelau", "Tonga", "Trinidad and Tobago", "Tristan da Cunha",
			"Tunisia", "Turkey", "Turkmenistan", "Turks and Caicos Islands", "Tuvalu",
			"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States",
			"Uruguay", "US Virgin Islands", "Uzbekistan", "Vanuatu", "Venezuela",
			"Vietnam", "Wallis and Futuna", "Western Sahara", "Yemen", "Zambia",
			"Zimbabwe",
		}, {
			"+93", "+358", "+355", "+213", "+1684", "+376", "+244", "+1264", "+672", "+1268", "+54", "+374",
			"+297", "+247", "+61", "+43", "+994", "+1242", "+973", "+880", "+1246", "+375", "+32", "+501",
			"+229", "+1441", "+975", "+591", "+599", "+387", "+267", "+47", "+55", "+246", "+1284", "+673",
			"+359", "+226", "+257", "+855", "+237", "+1", "+238", "+1345", "+236", "+235", "+56", "+86",
			"+61", "+61", "+57", "+269", "+242", "+243", "+682", "+506", "+225", "+385", "+53", "+599",
			"+357", "+420", "+45", "+253", "+1767", "+1809", "+593", "+20", "+503", "+240", "+291", "+372",
			"+268", "+251", "+500", "+298", "+679", "+358", "+33", "+594", "+689", "+262", "+241", "+220",
			"+995", "+49", "+233", "+350", "+30", "+299", "+1473", "+590", "+1671", "+502", "+44", "+224",
			"+245", "+592", "+509", "+672", "+379", "+504", "+852", "+36", "+354", "+91", "+62", "+98",
			"+964", "+353", "+44", "+972", "+39", "+1876", "+81", "+44", "+962", "+7", "+254", "+686",
			"+850", "+82", "+383", "+965", "+996", "+856", "+371", "+961", "+266", "+231", "+218", "+423",
			"+370", "+352", "+853", "+261", "+265", "+60", "+960", "+223", "+356", "+692", "+596", "+222",
			"+230", "+262", "+52", "+691", "+373", "+377", "+976", "+382", "+1664", "+212", "+258", "+95",
			"+264", "+674", "+977", "+31", "+687", "+64", "+505", "+227", "+234", "+683", "+672", "+389",
			"+1670", "+47", "+968", "+92", "+680", "+970", "+507", "+675", "+595", "+51", "+63", "+64",
			"+48", "+351", "+1787", "+974", "+262", "+40", "+7", "+250", "+590", "+290", "+1869", "+1758",
			"+590", "+508", "+1784", "+685", "+378", "+239", "+966", "+221", "+381", "+248", "+232", "+65",
			"+1721", "+421", "+386", "+677", "+252", "+27", "+500", "+211", "+34", "+94", "+249", "+597",
			"+47", "+46", "+41", "+963", "+886", "+992", "+255", "+66", "+670", "+228", "+690", "+676",
			"+1868", "+290", "+216", "+90", "+993", "+1649", "+688", "+256", "+380", "+971", "+44", "+1",
			"+598", "+1340", "+998", "+678", "+58", "+84", "+681", "+212", "+967", "+260", "+263",
		}
	};

	/**
	 * Called from the MIDlet's constructor.
	 */
	public static void init() {
		// Only the first call sets the time; later calls leave it as it was, so started marks the
		// earliest start of the run.
		if (started == null) {
			started = new Date();
		}
		// Counted on every call, including the first, whether or not started was just set.
		bootCount++;
	}

	/**
	 * Returns the table itself rather than a copy, so an element a caller changes is seen by every
	 * later caller; row 0 holds the names and row 1 the codes.
	 */
	public static String[][] getCountries() {
		return countries;
	}

	/**
	 * Has an empty body, so the static block's call to it changes no state.
	 */
	static public void cinitclone() {
	}

	static {
		// Runs once, when the class is first initialized, so it happens before init or
		// getCountries is first used.
		Static.regClass(50);
		cinitclone();
	}
}
