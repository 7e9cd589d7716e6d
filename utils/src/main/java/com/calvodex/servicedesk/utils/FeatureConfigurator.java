/*
 * Holds product-edition feature switches as public static booleans that are filled once by the
 * static initializer when the class loads. The initializer picks one of three flag sets: a flat
 * set for the non-MSP/SCP edition, or a shared MSP/SCP set that isMSPLicense then splits into two
 * variants. getInstance lazily creates a shared object, and its getFeaturesStatus copies a subset
 * of the flags into a new JSON object under fixed string keys, with two extra keys only for
 * MSP/SCP. The flags are public and non-final, so any code can read or reassign them, and the JSON
 * reflects their values at call time.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class FeatureConfigurator {
	private static final Logger LOGGER = Logger.getLogger(FeatureConfigurator.class.getName());
	/**
	 * Shared instance handed out by getInstance; stays null until the first call.
	 */
	private static FeatureConfigurator featureConfigurator = null;
	/**
	 * Each flag starts at Java's default false, so any flag the chosen initializer branch does not
	 * assign keeps false; the initializer runs before any of these fields can be read.
	 */
	public static boolean IS_FEATURE1_ENABLED, IS_FEATURE2_ENABLED, IS_INCIDENT_STATUS_ENABLED, IS_INCIDENT_COPY_ENABLED,IS_CUSTOMIZE_CATALOG_LAYOUT, IS_CUSTOMIZE_DESCRIPTION_HEIGHT, IS_RESIZE_MULTILINE_FIELD, IS_HIDE_OBO_IN_FAFR;
	public static boolean IS_CHECKLIST_ENABLED, IS_REQUEST_PROPS_IN_TASK_ENABLED,IS_BACKUP_APPROVER_ENABLED;
	public static boolean IS_RESOURCE_MANAGEMENT_ENABLED, IS_ADVANCED_ANALYTICS_ENABLED;
	public static boolean IS_TIMEELAPSED_REPORTS_ENABLED, IS_REQUEST_REPORTS_ENHANCEMENT_ENABLED, IS_SGT_REPORTS_ENABLED;
	public static boolean IS_SSO_ENABLED, IS_SITE_GROUP_BROADCAST_ENABLED, IS_SCCM_SCAN_FROM_UI_ENABLED, IS_SAML_ENABLED, IS_AUTO_ASSET_STATE_CHANGE_ENABLED, IS_OLA_REPORTS_ENABLED, IS_CI_GLOBAL_SEARCH_ENABLED, IS_GLOBAL_SEARCH_ENABLED, IS_UNKNOWN_ASSETS_SKIPPABLE, IS_PASSWORD_POLICY_ENABLED, IS_ATTACHMENT_PROCESSING_CONFIGURABLE;
	public static boolean IS_EMAIL_PROXY_OPTION_ENABLED, IS_OP_TO_OD_MIGRATION_ENABLED, IS_DOMAIN_DROPDOWN_CONFIGURABLE,IS_CMDB_V3_API_ENABLED;
	public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI,IS_OUTLOOKOFFICE_VISIBLE_IN_UI,IS_MSCALENDAR_VISIBLE_IN_UI,IS_KEYMANAGERPLUS_VISIBLE_IN_UI,IS_SITE24_VISIBLE_IN_UI,IS_MICROSOFTTEAMS_VISIBLE_IN_UI, IS_ZOOM_VISIBLE_IN_UI, IS_COOKIE_POLICY_ENABLED;
	public static boolean IS_OPMANAGER_TECHNICIAN_MENU_ENABLED,IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED, IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE;
	public static boolean IS_EWS_SOFT_DELETE_ENABLED,IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS;
	public static boolean IS_MY_ASSETS_WIDGET_ENABLED;
	public static boolean IS_HELPCARD_VISIBLE_IN_UI;
	public static boolean IS_MOBILE_PUSH_NOTIFICATION_ENABLED;
	public static boolean IS_SCANNED_XML_ENABLED; 
	public static boolean IS_ASSET_AUTO_SITE_ENABLED;
	public static boolean IS_SOFTWARE_RECONCILE_ENABLED;
	public static boolean IS_REDIS_CACHE_ENABLED;
	public static boolean IS_ADSSP_INTEGRATION_ENABLED;
	public static boolean IS_PRODUCT_IMAGES_ENABLED;
	public static boolean IS_SOFTWARE_IMAGES_ENABLED;
	public static boolean IS_JIRA_VISIBLE_IN_UI;
	public static boolean IS_ZOOM_INTEGRATION_ENABLED;
	public static boolean IS_LIVE_CHAT_ENABLED;
	public static boolean IS_TAA_ONLINE_TECHS_ENABLED, IS_APIKEY_GEN_OPTION_ENABLED, IS_OLA_ENABLED, IS_USER_GROUPS_ENABLED_IN_CHAT,IS_CUSTOM_MOBILE_APP_ENABLED;
	public static boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT, IS_EXTERNAL_CHAT_ENABLED, IS_GLOBAL_FAFR_ENABLED, IS_ZIA_ENABLED, IS_FORM_COLOR_CUSTOMIZATION_ENABLED, IS_CRIT_COST_FIELDS_IN_CT_ENABLED;
	public static boolean IS_TECH_REPLY_TEMPLATE_ENABLED, IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED, IS_ADD_TASKS_AFTER_APPROVAL_ENABLED;
	public static boolean IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED,IS_ACCOUNT_INACTIVE_ENABLED, IS_ACCOUNT_BULK_EDIT_ENABLED, IS_ACCOUNT_ROLE_ENABLED, IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED, IS_ACCOUNT_CI_ADDITIONAL_ENABLED, IS_TOPICGROUPS_ENABLED;
	public static boolean IS_REQUESTERS_ADVISORY_ENABLED;
	public static boolean IS_TECH_ASSIGN_NOTES_ENABLED;
	public static boolean IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED, IS_LINK_REQUEST_EXTRA_INFO_ENABLED;
	public static boolean SHOW_REQUESTER_PENDING_REQUEST_COUNT;
	public static boolean WO_LAYOUT_SHOW_RIGHT_PANEL_ENABLED, WO_LAYOUT_TECH_PERSONALIZATION_ENABLED, WO_LAYOUT_CUSTOMIZATION_HISTORY_ENABLED;
	public static boolean IS_SERVLETAPI_ENABLED,IS_PAGE_SCRIPT_ENABLED, IS_RESOURCE_IMAGES_ENABLED, IS_REQUEST_AUTO_APPROVAL_ENABLED;
	public static boolean IS_OTP_LOGIN_ENABLED;
	public static boolean IS_SALESREP_ENABLED, IS_SALES_REP_GLOBAL, IS_REQUEST_WIDGETS_ENABLED, IS_REQUEST_DATA_DELETION_ENABLED, IS_WORKLOG_SORT_ENABLED, IS_DEFAULT_WIDGET_FOR_TECH_ENABLED, IS_TRASH_REQ_DELETION_TIME_LIMIT_ENABLED;
	public static boolean IS_RECOMMENDED_TEMPLATE_ENABLED,IS_CANCEL_REQUEST_ENABLED, IS_DELUGE_SCRIPT_ENABLED, IS_REQUEST_KANBAN_VIEW_ENABLED, IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED, IS_SERVICECATALOG_GUIDEDTOUR_ENABLED;
	public static boolean IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED, IS_MANDATE_REQUEST_APPROVAL_COMMENTS_ENABLED, IS_PROJECT_CUSTOM_TRIGGER_ENABLED, IS_PROJECT_CUSTOM_FUNCTION_ENABLED, IS_TASK_CUSTOM_TRIGGER_ENABLED, IS_TASK_CUSTOM_FUNCTION_ENABLED, IS_CHANGE_CUSTOM_FUNCTION_ENABLED;
	public static boolean IS_PROJECT_CSV_IMPORT_ENABLED;
	public static boolean IS_DC_BUNDLED;
	public static boolean IS_AUTO_ASSIGN_ACCOUNT_ENABLED;
	public static boolean IS_WORKLOG_COUNT_ENABLED;
	public static boolean IS_SELF_MONITORING_SERVICE_ENABLED;
	
	static {
		// Evaluated once at class initialization, so the chosen edition is fixed for the loaded
		// class; an unchecked exception thrown here fails class initialization and every later use
		// of the class.
		if (ServiceDeskUtil.isMSPOrSCP()) {
			
			// ---------------------------------------------------- MSP features config starts here-------------------------------
				IS_FEATURE2_ENABLED = false;
				//Incident
				IS_INCIDENT_STATUS_ENABLED = true;
				
				//Catalog
				IS_CUSTOMIZE_CATALOG_LAYOUT = true;
				// The flags assigned before the license check below take one value for both
				// MSP/SCP variants; for example, description-height customization and hiding OBO
				// in FAFR are off here but on in the other edition.
				IS_CUSTOMIZE_DESCRIPTION_HEIGHT = false;
				
				// Form Related
				IS_RESIZE_MULTILINE_FIELD = true;
				IS_HIDE_OBO_IN_FAFR = false;
				
				//Request
				IS_CHECKLIST_ENABLED = false;
				// Checklists and request properties in tasks are off for MSP/SCP and on in the
				// other edition.
				IS_REQUEST_PROPS_IN_TASK_ENABLED = false;
				IS_SITE_GROUP_BROADCAST_ENABLED = false;
				IS_BACKUP_APPROVER_ENABLED = false;
				// Both global search flags are off here; getFeaturesStatus reports only
				// IS_GLOBAL_SEARCH_ENABLED, under "is_global_search_enabled".
				IS_CI_GLOBAL_SEARCH_ENABLED = false;	
				IS_GLOBAL_SEARCH_ENABLED = false;
				
				//Reports
				IS_OLA_REPORTS_ENABLED = false;
				// Time-elapsed and request-report enhancement reports are on in every branch,
				// while OLA and SGT reports are on only outside MSP/SCP.
				IS_TIMEELAPSED_REPORTS_ENABLED = true;
				IS_REQUEST_REPORTS_ENHANCEMENT_ENABLED = true;
				IS_SGT_REPORTS_ENABLED = false;
				
				IS_TECH_ASSIGN_NOTES_ENABLED = true;
				IS_ATTACHMENT_PROCESSING_CONFIGURABLE = true;
				IS_OP_TO_OD_MIGRATION_ENABLED = false;
				IS_TAA_ONLINE_TECHS_ENABLED = true;
				IS_APIKEY_GEN_OPTION_ENABLED = true;
				// Reported by getFeaturesStatus under the key "old_enabled", so it shows false for
				// any MSP/SCP install.
				IS_OLA_ENABLED = false;
				IS_USER_GROUPS_ENABLED_IN_CHAT=false;
				IS_CUSTOM_MOBILE_APP_ENABLED = false;
				IS_DOMAIN_DROPDOWN_CONFIGURABLE = true;
				
				IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT=false;
				IS_LINK_REQUEST_EXTRA_INFO_ENABLED = true;
				IS_EXTERNAL_CHAT_ENABLED = true;
				IS_SERVLETAPI_ENABLED = false;
				IS_FORM_COLOR_CUSTOMIZATION_ENABLED = false;
				
				// Zoho Assist and Zoom UI visibility are on here and off in the other edition, the
				// reverse of the Microsoft Calendar, Key Manager Plus, Site24, Outlook and Teams
				// visibility flags set further down.
				IS_ZOHO_ASSIST_VISIBLE_IN_UI = true;
				IS_ZOOM_VISIBLE_IN_UI = true;
				IS_ZIA_ENABLED = false;
				IS_COOKIE_POLICY_ENABLED = false;
				IS_OPMANAGER_TECHNICIAN_MENU_ENABLED = true;
				IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED = true;
				
				IS_CRIT_COST_FIELDS_IN_CT_ENABLED = false;
				IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED = true;
				IS_ADD_TASKS_AFTER_APPROVAL_ENABLED = false;
				IS_TECH_REPLY_TEMPLATE_ENABLED = true;
				IS_MY_ASSETS_WIDGET_ENABLED = false;
				IS_RESOURCE_IMAGES_ENABLED = false;
				IS_REQUEST_AUTO_APPROVAL_ENABLED = false;
				// IS_SALES_REP_GLOBAL is fixed for MSP/SCP, but IS_SALESREP_ENABLED is set by the
				// license split below: false with an MSP license, true otherwise.
				IS_SALES_REP_GLOBAL = true;
				IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = false;
				IS_REQUEST_DATA_DELETION_ENABLED = false;
				IS_WORKLOG_SORT_ENABLED = false;
				
				IS_MSCALENDAR_VISIBLE_IN_UI = false;
				IS_KEYMANAGERPLUS_VISIBLE_IN_UI= false;
				IS_SITE24_VISIBLE_IN_UI = false;			
				IS_OUTLOOKOFFICE_VISIBLE_IN_UI= false;
				IS_MICROSOFTTEAMS_VISIBLE_IN_UI = false;
				IS_DEFAULT_WIDGET_FOR_TECH_ENABLED = false;
				IS_REQUEST_WIDGETS_ENABLED = false;
				IS_TRASH_REQ_DELETION_TIME_LIMIT_ENABLED = false;
				IS_RECOMMENDED_TEMPLATE_ENABLED = false;
				IS_CANCEL_REQUEST_ENABLED = true;
				IS_DELUGE_SCRIPT_ENABLED = true;
				IS_REQUEST_KANBAN_VIEW_ENABLED = false;
				IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED = false;
				WO_LAYOUT_SHOW_RIGHT_PANEL_ENABLED = false;
				WO_LAYOUT_TECH_PERSONALIZATION_ENABLED = false;
				WO_LAYOUT_CUSTOMIZATION_HISTORY_ENABLED = false;
				IS_RESOURCE_MANAGEMENT_ENABLED = true;
				IS_MANDATE_REQUEST_APPROVAL_COMMENTS_ENABLED = false;

				// Asset auto-site, software reconcile and the Redis cache flag are off for MSP/SCP
				// and on in the other edition.
				IS_ASSET_AUTO_SITE_ENABLED = false;
				IS_SOFTWARE_RECONCILE_ENABLED = false;
				IS_REDIS_CACHE_ENABLED = false;
				
				IS_PROJECT_CUSTOM_TRIGGER_ENABLED = false;
				IS_PROJECT_CUSTOM_FUNCTION_ENABLED = false;
				IS_TASK_CUSTOM_TRIGGER_ENABLED = false;
				IS_TASK_CUSTOM_FUNCTION_ENABLED = false;
				IS_PROJECT_CSV_IMPORT_ENABLED = false;
				IS_ADSSP_INTEGRATION_ENABLED = false;
				IS_PRODUCT_IMAGES_ENABLED = false;
				IS_SOFTWARE_IMAGES_ENABLED = false;
				IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = false;
				IS_DC_BUNDLED = false;
				IS_LIVE_CHAT_ENABLED = false;
				IS_TOPICGROUPS_ENABLED = false;
				IS_REQUESTERS_ADVISORY_ENABLED = false;
				
				// Worklog count is on only in this branch; it is also one of the two flags
				// getFeaturesStatus emits only for MSP/SCP.
				IS_WORKLOG_COUNT_ENABLED = true;
				IS_SSO_ENABLED = false;
				// SSO and self-monitoring are off here and on in the other edition; neither is
				// included in getFeaturesStatus, so they are visible only as fields.
				IS_SELF_MONITORING_SERVICE_ENABLED = false;

				// Splits MSP/SCP by license. Both branches below assign the same 32 flags, so each
				// of them is set whichever way the check goes. Some values match in both branches
				// (IS_FEATURE1_ENABLED false, IS_PAGE_SCRIPT_ENABLED true,
				// IS_PASSWORD_POLICY_ENABLED true).
				if (ServiceDeskUtil.isMSPLicense()) {
					IS_FEATURE1_ENABLED = false;
					IS_AUTO_ASSET_STATE_CHANGE_ENABLED = false;
					IS_SCCM_SCAN_FROM_UI_ENABLED = false;
					IS_UNKNOWN_ASSETS_SKIPPABLE = false;
					IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = true;
					IS_PAGE_SCRIPT_ENABLED = true;
					IS_EWS_SOFT_DELETE_ENABLED = true;
					IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = false;
					IS_ADVANCED_ANALYTICS_ENABLED = true;
					IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
					IS_ACCOUNT_INACTIVE_ENABLED = false;
					IS_ACCOUNT_BULK_EDIT_ENABLED = false;
					IS_ACCOUNT_ROLE_ENABLED = false;
					IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
					// With an MSP license, the CI-additional account flag is the only account flag
					// that is on; the other branch reverses all six account flags.
					IS_ACCOUNT_CI_ADDITIONAL_ENABLED = true;
					IS_PASSWORD_POLICY_ENABLED  = true;
					IS_HELPCARD_VISIBLE_IN_UI = true;
					IS_OTP_LOGIN_ENABLED = false;
					IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
					IS_SCANNED_XML_ENABLED = true;
					IS_SALESREP_ENABLED = false;
					// Makes "incident_template_copy" false in the JSON only for this variant; the
					// other two branches set it true.
					IS_INCIDENT_COPY_ENABLED = false;
					IS_GLOBAL_FAFR_ENABLED = false;
					SHOW_REQUESTER_PENDING_REQUEST_COUNT = false;
					IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED = false;
					// Email proxy, SAML and the CMDB v3 API are on with an MSP license and off in
					// the other MSP/SCP variant; the non-MSP/SCP edition also turns all three on.
					IS_EMAIL_PROXY_OPTION_ENABLED = true;
					IS_SAML_ENABLED = true;
					IS_CMDB_V3_API_ENABLED = true;
					IS_JIRA_VISIBLE_IN_UI = false;					
					IS_ZOOM_INTEGRATION_ENABLED=false;
					IS_CHANGE_CUSTOM_FUNCTION_ENABLED = true;
					IS_AUTO_ASSIGN_ACCOUNT_ENABLED=false;
				} else {
					// IS_FEATURE1_ENABLED is false in both MSP/SCP variants and true only in the
					// non-MSP/SCP edition.
					IS_FEATURE1_ENABLED = false;
					IS_AUTO_ASSET_STATE_CHANGE_ENABLED = true;
					IS_SCCM_SCAN_FROM_UI_ENABLED = true;
					IS_UNKNOWN_ASSETS_SKIPPABLE = true;
					IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = false;
					IS_PAGE_SCRIPT_ENABLED = true;
					IS_EWS_SOFT_DELETE_ENABLED = true;
					// This variant is the only one that puts the Windows domain scan in global
					// settings; the other two branches set it false.
					IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = true;
					IS_ADVANCED_ANALYTICS_ENABLED = true;
					IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED= true;
					IS_ACCOUNT_INACTIVE_ENABLED = true;
					IS_ACCOUNT_BULK_EDIT_ENABLED = true;
					IS_ACCOUNT_ROLE_ENABLED=true;
					IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = true;
					IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
					IS_PASSWORD_POLICY_ENABLED = true;
					IS_HELPCARD_VISIBLE_IN_UI = false;
					IS_OTP_LOGIN_ENABLED = true;
					IS_MOBILE_PUSH_NOTIFICATION_ENABLED = false;
					IS_SCANNED_XML_ENABLED = false;
					IS_SALESREP_ENABLED = true;
					IS_INCIDENT_COPY_ENABLED = true;
					IS_GLOBAL_FAFR_ENABLED = true;
					SHOW_REQUESTER_PENDING_REQUEST_COUNT = false;
					IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED = false;
					IS_EMAIL_PROXY_OPTION_ENABLED = false;
					IS_SAML_ENABLED = false;
					IS_CMDB_V3_API_ENABLED = false;
					// Jira visibility is on here and in the non-MSP/SCP edition, and off only with
					// an MSP license.
					IS_JIRA_VISIBLE_IN_UI = true;		
					// Zoom integration is on only in this variant; the MSP-license branch and the
					// non-MSP/SCP edition both leave it false.
					IS_ZOOM_INTEGRATION_ENABLED=true;
					IS_CHANGE_CUSTOM_FUNCTION_ENABLED=false;
					// Auto-assign account is true only in this variant, false in the other two
					// branches.
					IS_AUTO_ASSIGN_ACCOUNT_ENABLED=true;
				} 
			
			// -------------------------------------------MSP features config ends here-------------------------------
		} else {

			// -------------------------------------------SDP features config starts
			// here-------------------------------
				IS_FEATURE1_ENABLED = true;
				// This edition sets its flags in one flat list with no license split, so each
				// value below holds for every non-MSP/SCP install.
				IS_FEATURE2_ENABLED = true;
				//Incident
				IS_INCIDENT_STATUS_ENABLED = true;
				IS_INCIDENT_COPY_ENABLED =true;
				
				//Catalog
				IS_CUSTOMIZE_CATALOG_LAYOUT = true;
				IS_CUSTOMIZE_DESCRIPTION_HEIGHT = true;
				
				// Form Related
				IS_RESIZE_MULTILINE_FIELD = true;
				IS_HIDE_OBO_IN_FAFR = true;
				
				//Request
				IS_CHECKLIST_ENABLED = true;
				IS_REQUEST_PROPS_IN_TASK_ENABLED = true;
				IS_AUTO_ASSET_STATE_CHANGE_ENABLED = true;
				IS_SAML_ENABLED = true;
				IS_SCCM_SCAN_FROM_UI_ENABLED = true;
				IS_BACKUP_APPROVER_ENABLED = true;
				IS_RESOURCE_MANAGEMENT_ENABLED = true;
				IS_ADVANCED_ANALYTICS_ENABLED=true;
				IS_SITE_GROUP_BROADCAST_ENABLED = true;
				IS_CI_GLOBAL_SEARCH_ENABLED = true;	
				IS_GLOBAL_SEARCH_ENABLED = true;
				
				//Reports
				IS_OLA_REPORTS_ENABLED = true;
				IS_TIMEELAPSED_REPORTS_ENABLED = true;
				IS_REQUEST_REPORTS_ENHANCEMENT_ENABLED = true;
				IS_SGT_REPORTS_ENABLED = true;

				IS_UNKNOWN_ASSETS_SKIPPABLE = true;
				// Password policy is off here, although both MSP/SCP variants turn it on.
				IS_PASSWORD_POLICY_ENABLED =false;
				IS_TECH_ASSIGN_NOTES_ENABLED = true;
				IS_ATTACHMENT_PROCESSING_CONFIGURABLE = true;
				IS_OP_TO_OD_MIGRATION_ENABLED = true;
				IS_EMAIL_PROXY_OPTION_ENABLED = true;
				IS_TAA_ONLINE_TECHS_ENABLED = true;
				IS_APIKEY_GEN_OPTION_ENABLED = true;
				IS_OLA_ENABLED = true;
				IS_USER_GROUPS_ENABLED_IN_CHAT=true;
				IS_CUSTOM_MOBILE_APP_ENABLED = true;
				IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED = true;
				IS_DOMAIN_DROPDOWN_CONFIGURABLE = true;
				IS_CMDB_V3_API_ENABLED = true;
				IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT=true;
				IS_LINK_REQUEST_EXTRA_INFO_ENABLED = true;
				IS_EXTERNAL_CHAT_ENABLED = true;
				IS_GLOBAL_FAFR_ENABLED = true;
				IS_SERVLETAPI_ENABLED = true;
				IS_FORM_COLOR_CUSTOMIZATION_ENABLED = true;
				// Zoho Assist and Zoom stay hidden in this edition; the MSP/SCP branch shows both.
				IS_ZOHO_ASSIST_VISIBLE_IN_UI = false;
				IS_ZOOM_VISIBLE_IN_UI = false;
				// The only branch that sets this to true, so
				// "show_requester_pending_request_count" is true only outside MSP/SCP.
				SHOW_REQUESTER_PENDING_REQUEST_COUNT = true;
				IS_ZIA_ENABLED = true;
				IS_COOKIE_POLICY_ENABLED = true;
				IS_OPMANAGER_TECHNICIAN_MENU_ENABLED = true;
				IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED = true;
				IS_CRIT_COST_FIELDS_IN_CT_ENABLED = true;
				IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE = true;
				IS_TECH_REPLY_TEMPLATE_ENABLED = true;
				IS_PAGE_SCRIPT_ENABLED = true;
				IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED = true;
				IS_EWS_SOFT_DELETE_ENABLED = true;
				// Windows domain scan in global settings is off here, as it is with an MSP
				// license.
				IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = false;				
				IS_MY_ASSETS_WIDGET_ENABLED = true;
				// All six account flags are off here. This matches the MSP-license variant except
				// for CI-additional, which that variant turns on.
				IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
				IS_TOPICGROUPS_ENABLED = false;
				IS_REQUESTERS_ADVISORY_ENABLED = false;
				IS_ACCOUNT_INACTIVE_ENABLED = false;
				IS_ACCOUNT_BULK_EDIT_ENABLED = false;
				IS_ACCOUNT_ROLE_ENABLED = false;
				IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
				IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
				IS_RESOURCE_IMAGES_ENABLED =true;
				IS_REQUEST_AUTO_APPROVAL_ENABLED = true;
				IS_HELPCARD_VISIBLE_IN_UI = true;
				// OTP login and the sales-rep flag are off here, the same as with an MSP license,
				// and on in the other MSP/SCP variant.
				IS_OTP_LOGIN_ENABLED = false;
				IS_SALESREP_ENABLED = false;
				IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
				IS_SCANNED_XML_ENABLED = true;
				IS_ADD_TASKS_AFTER_APPROVAL_ENABLED = true;
				IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = true;
				IS_REQUEST_WIDGETS_ENABLED = true;
				IS_REQUEST_DATA_DELETION_ENABLED = true;
				IS_WORKLOG_SORT_ENABLED = true;
				IS_SALES_REP_GLOBAL = false;
				IS_MSCALENDAR_VISIBLE_IN_UI = true;
				IS_KEYMANAGERPLUS_VISIBLE_IN_UI = true;
				IS_SITE24_VISIBLE_IN_UI = true;
				IS_OUTLOOKOFFICE_VISIBLE_IN_UI = true;
				IS_MICROSOFTTEAMS_VISIBLE_IN_UI = true;
				IS_DEFAULT_WIDGET_FOR_TECH_ENABLED = true;
				IS_TRASH_REQ_DELETION_TIME_LIMIT_ENABLED = true;
				IS_RECOMMENDED_TEMPLATE_ENABLED = true;
				IS_CANCEL_REQUEST_ENABLED = true;
				IS_DELUGE_SCRIPT_ENABLED = true;
				IS_REQUEST_KANBAN_VIEW_ENABLED = true;
				IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED = true;
				WO_LAYOUT_SHOW_RIGHT_PANEL_ENABLED = true;
				WO_LAYOUT_TECH_PERSONALIZATION_ENABLED = true;
				WO_LAYOUT_CUSTOMIZATION_HISTORY_ENABLED = true;
				IS_MANDATE_REQUEST_APPROVAL_COMMENTS_ENABLED = true;
				IS_ASSET_AUTO_SITE_ENABLED = true;
				IS_SOFTWARE_RECONCILE_ENABLED = true;
				// The Redis cache flag is true only in this edition.
				IS_REDIS_CACHE_ENABLED = true;
				IS_PROJECT_CUSTOM_TRIGGER_ENABLED = true;
				IS_PROJECT_CUSTOM_FUNCTION_ENABLED = true;
				IS_TASK_CUSTOM_TRIGGER_ENABLED = true;
				IS_TASK_CUSTOM_FUNCTION_ENABLED = true;
				IS_CHANGE_CUSTOM_FUNCTION_ENABLED = true;
				IS_PROJECT_CSV_IMPORT_ENABLED = true;
				IS_ADSSP_INTEGRATION_ENABLED = true;
				IS_PRODUCT_IMAGES_ENABLED = true;
				IS_SOFTWARE_IMAGES_ENABLED = true;
				IS_JIRA_VISIBLE_IN_UI = true;				
				// Zoom integration stays off here even though the other Zoom flag in this branch
				// is also off.
				IS_ZOOM_INTEGRATION_ENABLED=false;
				IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = true;
				// Reported as "is_dc_enabled", so that key is true only for non-MSP/SCP installs.
				IS_DC_BUNDLED = true;
				IS_LIVE_CHAT_ENABLED = true;
				IS_AUTO_ASSIGN_ACCOUNT_ENABLED=false;
				// Worklog count is off here, and getFeaturesStatus does not emit its key for this
				// edition anyway.
				IS_WORKLOG_COUNT_ENABLED = false;
				IS_SSO_ENABLED = true;
				IS_SELF_MONITORING_SERVICE_ENABLED = true;
			// ----------------------------------------------SDP features config ends
			// here-------------------------------
		}
	}
	
	/**
	 * Creates the shared object on the first call and returns that same object afterwards. The
	 * flags are static and already set at class load, so the object serves only as the receiver
	 * for getFeaturesStatus.
	 */
	public static FeatureConfigurator getInstance() throws Exception {
		if (featureConfigurator == null) {
			featureConfigurator = new FeatureConfigurator();
		}
		return featureConfigurator;
	}
	/**
	 * Builds a new JSON object on each call from the current static values. The keys are fixed
	 * strings that do not follow the field names consistently, and callers look them up by exact,
	 * case-sensitive text. For example, with an MSP license "incident_template_copy" is false, and
	 * in the other two branches it is true.
	 */
	public JSONObject getFeaturesStatus() throws Exception {
		JSONObject statusJson = new JSONObject();
		statusJson.put("incident_template_status", IS_INCIDENT_STATUS_ENABLED);
		statusJson.put("incident_template_copy", IS_INCIDENT_COPY_ENABLED);
		statusJson.put("custiomize_catalog_layout", IS_CUSTOMIZE_CATALOG_LAYOUT);
		statusJson.put("customize_description_height", IS_CUSTOMIZE_DESCRIPTION_HEIGHT);	
		statusJson.put("resize_multiline_field", IS_RESIZE_MULTILINE_FIELD);	
		statusJson.put("hide_obo_in_fafr", IS_HIDE_OBO_IN_FAFR);	
		statusJson.put("checklists", IS_CHECKLIST_ENABLED);
		statusJson.put("req_props_in_task_enabled", IS_REQUEST_PROPS_IN_TASK_ENABLED);
		// This key keeps the field's upper-case spelling, unlike most keys here.
		statusJson.put("IS_SITE_GROUP_BROADCAST_ENABLED", IS_SITE_GROUP_BROADCAST_ENABLED);
		statusJson.put("backup_approver", IS_BACKUP_APPROVER_ENABLED);
		statusJson.put("resource_management", IS_RESOURCE_MANAGEMENT_ENABLED);
		statusJson.put("tech_assign_notes_enabled", IS_TECH_ASSIGN_NOTES_ENABLED);
		statusJson.put("ola_report", IS_OLA_REPORTS_ENABLED);
		statusJson.put("taa_online_techs", IS_TAA_ONLINE_TECHS_ENABLED);
		statusJson.put("apikey_gen_option", IS_APIKEY_GEN_OPTION_ENABLED);
		// The key "old_enabled" carries IS_OLA_ENABLED; renaming either the key or the field
		// changes what callers receive.
		statusJson.put("old_enabled", IS_OLA_ENABLED);
		statusJson.put("user_groups_in_chat", IS_USER_GROUPS_ENABLED_IN_CHAT);
		statusJson.put("unified_request_list_view_enabled", IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED);
		statusJson.put("IS_DOMAIN_DROPDOWN_CONFIGURABLE", IS_DOMAIN_DROPDOWN_CONFIGURABLE);		
		statusJson.put("include_criteria_in_chat", IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT);
		statusJson.put("is_external_chat_enabled", IS_EXTERNAL_CHAT_ENABLED);
		statusJson.put("is_global_fafr_enabled", IS_GLOBAL_FAFR_ENABLED);
		// True only in the non-MSP/SCP edition; both MSP/SCP variants set it false.
		statusJson.put("show_requester_pending_request_count", SHOW_REQUESTER_PENDING_REQUEST_COUNT);
		statusJson.put("is_form_color_customization_enabled", IS_FORM_COLOR_CUSTOMIZATION_ENABLED);
		statusJson.put("is_zia_enabled", IS_ZIA_ENABLED);	
		statusJson.put("is_zoho_assist_visible_in_ui", IS_ZOHO_ASSIST_VISIBLE_IN_UI);
		statusJson.put("is_zoom_visible_in_ui", IS_ZOOM_VISIBLE_IN_UI);
		statusJson.put("is_cookie_policy_enabled", IS_COOKIE_POLICY_ENABLED);				
		statusJson.put("is_opmanager_technician_menu_enabled", IS_OPMANAGER_TECHNICIAN_MENU_ENABLED);
		statusJson.put("is_passwordmanagerpro_technician_menu_enabled", IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED);
		// True with an MSP license and in the non-MSP/SCP edition, false in the other MSP/SCP
		// variant.
		statusJson.put("is_portal_usage_video_link_visible", IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE);
		statusJson.put("tech_reply_template", IS_TECH_REPLY_TEMPLATE_ENABLED);
		statusJson.put("is_active_inactive_template_filter_enabled", IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED);	
		statusJson.put("is_advanced_analytics_enabled", IS_ADVANCED_ANALYTICS_ENABLED);	
		statusJson.put("is_resource_images_enabled", IS_RESOURCE_IMAGES_ENABLED);
		statusJson.put("is_request_auto_approval_enabled", IS_REQUEST_AUTO_APPROVAL_ENABLED);
		// The key "is_helpcard_enabled" carries IS_HELPCARD_VISIBLE_IN_UI: true with an MSP
		// license and in the non-MSP/SCP edition.
		statusJson.put("is_helpcard_enabled", IS_HELPCARD_VISIBLE_IN_UI);
		statusJson.put("is_add_tasks_after_approval_enabled", IS_ADD_TASKS_AFTER_APPROVAL_ENABLED);
		statusJson.put("is_sms_notification_custom_trigger_enabled", IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED);
		statusJson.put("is_deluge_script_enabled", IS_DELUGE_SCRIPT_ENABLED);
		statusJson.put("is_request_kanban_view_enabled", IS_REQUEST_KANBAN_VIEW_ENABLED);
		statusJson.put("is_request_print_and_approval_preview_customization_enabled", IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED);
		statusJson.put("wo_layout_show_right_panel_enabled", WO_LAYOUT_SHOW_RIGHT_PANEL_ENABLED);
		statusJson.put("wo_layout_tech_personalization_enabled", WO_LAYOUT_TECH_PERSONALIZATION_ENABLED);
		statusJson.put("wo_layout_customization_history_enabled", WO_LAYOUT_CUSTOMIZATION_HISTORY_ENABLED);
		statusJson.put("is_global_search_enabled", IS_GLOBAL_SEARCH_ENABLED);
		// SAML shows false only in the MSP/SCP variant without an MSP license.
		statusJson.put("is_saml_enabled", IS_SAML_ENABLED);
		statusJson.put("is_sc_tour_enabled", IS_SERVICECATALOG_GUIDEDTOUR_ENABLED);
		// Another upper-case key that matches the field name; live chat is true only outside
		// MSP/SCP.
		statusJson.put("IS_LIVE_CHAT_ENABLED", IS_LIVE_CHAT_ENABLED);
		statusJson.put("cancel_request_enabled", IS_CANCEL_REQUEST_ENABLED);
		statusJson.put("is_dc_enabled", IS_DC_BUNDLED);
		// Re-checks the edition when the method is called rather than reusing the class-load
		// result. For MSP/SCP the two keys are added, with advisory false and worklog count true.
		// For other editions the keys are absent, not false, so callers must handle a missing key.
		if (ServiceDeskUtil.isMSPOrSCP()) {
			statusJson.put("is_requesters_advisory_enabled", IS_REQUESTERS_ADVISORY_ENABLED);
			statusJson.put("is_worklog_count_enabled", IS_WORKLOG_COUNT_ENABLED);
		}
		return statusJson;
	}
	
	
}
