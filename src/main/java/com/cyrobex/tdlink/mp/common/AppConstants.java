/*
 * Holds the app's fixed setup data. This includes SQL that creates five SQLite tables, a batch of
 * INSERTs that seeds default settings, four parallel per-site lists and a list of restricted site
 * names. All members are static and are built when the class loads. settingsInsertSql reads
 * HealthRangeDefaults at that moment, so those numbers are fixed into its SQL text. The per-site
 * lists must keep the same length and order, because one index picks the matching entry in each of
 * them.
 */
package com.cyrobex.tdlink.mp.common;

import java.util.Arrays;
import java.util.List;

public class AppConstants {
	/**
	 * Five CREATE TABLE statements, one per array entry. IF NOT EXISTS lets them run again without
	 * touching tables that already exist. The padding spaces and tab escapes are only whitespace
	 * to SQL. In medical_record every value column except value_5 is NOT NULL with default 0, and
	 * meter_profile_id is required. meter_profile and demo_meter_profile have the same layout, and
	 * each has device_mac UNIQUE, so the database rejects a second row with the same MAC.
	 */
	public static final String[] tableSchemas = { " CREATE TABLE IF NOT EXISTS medical_record ( " +
			 "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
			 "m_type INTEGER          NOT NULL DEFAULT 0,                        " +
			 "m_datetime INTEGER          NOT NULL,                                  " +
	         "value_1 REAL             NOT NULL DEFAULT 0,                        " +
			 "value_2 REAL             NOT NULL DEFAULT 0,                        " +
			 "value_3 REAL             NOT NULL DEFAULT 0,                        " +
	         "value_4 REAL             NOT NULL DEFAULT 0,                        " +
			 "value_5 REAL             DEFAULT 0,                                 " +
			 "measure_slot INTEGER,                                                    " +
			 "meter_profile_id INTEGER          NOT NULL,                                  " +
			 "raw_data TEXT,                                                       " +
			 "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
			 "rec_status2 INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
			 "rec_deleted INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
			 "data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
			 "gid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
			 "pid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
			 "isdemo INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
			 "extension_id INTEGER          NOT NULL DEFAULT 1,\t\t                   " +
			 "value_1_backup REAL             NOT NULL DEFAULT 0,                        " +
			 "content TEXT);",
			" CREATE TABLE IF NOT EXISTS setting ( " +
			 "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
			 "conf_name TEXT             NOT NULL UNIQUE,                           " +
			 "conf_value_type INTEGER          NOT NULL,                                  " +
			 "conf_int_value INTEGER,                                                    " +
			 "conf_str_value TEXT,                                                       " +
			 "conf_ft_value REAL,                                                       " +
			 "conf_byte_value BLOB );                                                     ",
			" CREATE TABLE IF NOT EXISTS meter_profile ( " +
			 "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
			 "device_type TEXT             NOT NULL,                                  " +
			 "device_id TEXT             NOT NULL,                                  " +
			 "device_mac TEXT             NOT NULL UNIQUE,                           " +
			 "device_extension INTEGER          NOT NULL DEFAULT 1,\t                   " +
			 "last_import BLOB );                                                     ",

			" CREATE TABLE IF NOT EXISTS demo_meter_profile ( " +
			 "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
			 "device_type TEXT             NOT NULL,                                  " +
			 "device_id TEXT             NOT NULL,                                  " +
			 "device_mac TEXT             NOT NULL UNIQUE,                           " +
			 "device_extension INTEGER          NOT NULL DEFAULT 1,\t                   " +
			 "\t\tlast_import BLOB );                                                     ",

			" CREATE TABLE IF NOT EXISTS tele_health_system_url ( " +
			 "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
			 "site_name TEXT             NOT NULL,                                  " +
			 "url TEXT             NOT NULL,                                  " +
			 "encryption INTEGER          NOT NULL DEFAULT 1,                        " +
			 "encryption_key BLOB );"
	};

	/**
	 * One string holding twenty INSERT statements joined by semicolons. Rows with conf_value_type
	 * 0 fill conf_int_value, and rows with 1 fill conf_str_value. Numbers are quoted, as in '170';
	 * SQLite's INTEGER column affinity stores such text as an integer. The concatenated defaults
	 * are resolved at class load, so AC_TARGET_LOW becomes VALUES('AC_TARGET_LOW', 0, '70').
	 * conf_name is UNIQUE, so running these inserts a second time on the same table fails at the
	 * first duplicate name.
	 */
	public final static String settingsInsertSql = " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'HEIGHT', 0, '170'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GENDER_TYPE', 1, 'INIT'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('WEIGHT_UNIT', 1, '0'); " + //0 = kg, 1 = lb
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('GLUCOSE_UNIT', 1, '0'); " + //0 = mg/dL, 1 = mmol/L
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('PRESSURE_UNIT', 1, '0'); " + //0 = mmHg, 1 = kPa
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_LOW', 0, '" + HealthRangeDefaults.acTargetLow + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('AC_TARGET_HIGH', 0, '" + HealthRangeDefaults.acTargetHigh + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_LOW', 0, '" + HealthRangeDefaults.pcTargetLow + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('PC_TARGET_HIGH', 0, '" + HealthRangeDefaults.pcTargetHigh + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_LOW', 0, '" + HealthRangeDefaults.genTargetLow + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('GEN_TARGET_HIGH', 0, '" + HealthRangeDefaults.genTargetHigh + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('SYS_TARGET_LOW', 0, '" + HealthRangeDefaults.sysTargetLow + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('SYS_TARGET_HIGH', 0, '" + HealthRangeDefaults.sysTargetHigh + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('DIA_TARGET_LOW', 0, '" + HealthRangeDefaults.diaTargetLow + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('DIA_TARGET_HIGH', 0, '" + HealthRangeDefaults.diaTargetHigh + "'); " +

			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES('WEIGHT_TARGET', 0, '0'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'USER_NO', 0, '" + HealthRangeDefaults.defaultIntZero + "'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  VALUES(  'AGE', 0, '45'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_SW', 1, '0'); " +
			 "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  VALUES('SHEALTH_AUTO_SW', 1, '0');";

	// The per-site tables below (keyBlobs, regionFlags, regionNames, gatewayUrls) share the same index.
	public final static List<byte[]> keyBlobs = Arrays.asList(
			new byte[16],
			null,
			null,
			null,
			null,
			new byte[16],
			new byte[16],
			new byte[16],
			null,
			null,
			new byte[16],
			null,
			null,
			new byte[16],
			null,
			null,
			null,
			null,
			null,
			new byte[16],
			null,
			null
	);

	/**
	 * Holds 1 where the same index in keyBlobs has a 16-byte array and 0 where that entry is null;
	 * indexes 0, 5, 6, 7, 10, 13 and 19 carry 1. Changing a flag without changing keyBlobs breaks
	 * that pairing.
	 */
	public final static int[] regionFlags = {
			1,
			0,
			0,
			0,
			0,
			1,
			1,
			1,
			0,
			0,
			1,
			0,
			0,
			1,
			0,
			0,
			0,
			0,
			0,
			1,
			0,
			0
	};

	/**
	 * Twenty-two display names, one per index, shared with gatewayUrls, regionFlags and keyBlobs.
	 * Index 7 is the demo site, and its URL uses a demosite path. Reordering or inserting here
	 * without making the same change in the other three lists pairs a name with the wrong URL and
	 * key.
	 */
	public final static String[] regionNames = {
			"Medisite US",
			"Medisite DE",
			"Medisite Suisse",
			"Medisite FR",
			"Medisite China",
			"Medisite China 2",
			"Medisite Hong Kong",
			"Medisite Demo",
			"Medisite Canada",
			"Medisite South Africa",
			"Medisite Taiwan",
			"Medisite Taiwan 2",
			"Medisite Taiwan 3",
			"Medisite Taiwan 4",
			"Medisite Taiwan 5",
			"Medisite Taiwan 6",
			"Medisite Taiwan 7",
			"Medisite UAE",
			"Medisite KSA",
			"West Health Plan",
			"Linkcare \u2013 Partner",
			"Wellness Village"
	};

	/**
	 * Holds names rather than indexes, so each entry only matches regionNames while the text is
	 * identical. All five currently appear there, at indexes 4, 5, 15, 16 and 19. Renaming a site
	 * in regionNames without changing it here leaves the two lists out of step.
	 */
	public final static String[] restrictedRegionNames = {
			"Medisite China",
			"Medisite China 2",
			"Medisite Taiwan 6",
			"Medisite Taiwan 7",
			"West Health Plan"
	};

	/**
	 * One gateway endpoint per site index, and one URL can serve several sites. For example,
	 * indexes 1 and 2 share the DE host, and 6, 10 and 21 share the TW host. Entries mix https and
	 * http, host names and raw IP addresses, an explicit port and several path endings. Code using
	 * them cannot assume a single scheme or path.
	 */
	public final static String[] gatewayUrls = {
			"https://us.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://de.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://de.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://fr.telehealth.example/DeliverData/GatewayAPI.aspx",
			"http://203.0.113.10/DeliverData/GatewayAPI.aspx",
			"http://care.partner-cn.example/DeliverData/GetGatewayData.aspx",
			"https://tw.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://203.0.113.20/demosite/DeliverData/GatewayAPI.aspx",
			"https://ca.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://za.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://tw.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://www.partner-tw.example/DeliverData/GetGatewayData.aspx",
			"https://www.partner-tw.example/site2/DeliverData/GetGatewayData.aspx",
			"http://care.partner-tw3.example:82/DeliverData/GetGatewayData.aspx",
			"http://gw.partner-tw4.example/blood/DeliverData/GetGatewayData.aspx",
			"http://203.0.113.30/DeliverData/GetGatewayData.aspx",
			"http://203.0.113.40/DeliverData/GetGatewayData.aspx",
			"https://ae.telehealth.example/DeliverData/GatewayAPI.aspx",
			"https://sa.telehealth.example/DeliverData/GatewayAPI.aspx",
			"http://health-plan.example/DeliverData/GatewayAPI.aspx",
			"http://sync.partner-it.example/SyncData.aspx",
			"https://tw.telehealth.example/DeliverData/GatewayAPI.aspx"
	};

}
