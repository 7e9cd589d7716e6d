/*
 * Runs as a scheduled task that uploads modified records to Zoho Reports for one helpdesk.
 * executeTask takes the helpdesk from the task's user object or from the task input, loads its
 * details, and starts an upload through the shared DataSyncer. It starts one only when no upload
 * is running and request migration is complete. Each failure becomes a localized message plus an
 * English log text, which go to stopSyncActivity to stop upload activities. The column alias cache
 * is reset after every run.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;

public class ZRScheduleDataUploader implements Task {

	
	/**
	 * Obtained in the constructor; it holds the helpdesk details loaded at the start of each run
	 * and the column alias cache cleared at the end.
	 */
	private ZRMEFrameWorkHandler zrHandler = null;
	/**
	 * Shared DataSyncer whose upload status and upload type decide whether a run starts and how a
	 * failure is stopped.
	 */
	private DataSyncer dataSync = null;
	
	
	public ZRScheduleDataUploader() throws Exception {
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		dataSync = DataSyncer.getInstance();
	}

	@Override
	public void executeTask(TaskContext context) {
		
		String message = null;
		
		// May be null; a null user object falls through to the task-input branch below.
		HashMap userObject = (HashMap) context.getUserObject();
		
		try{
			
			// A Current_Helpdesk entry must be a Long, or the cast throws and ends in the generic
			// catch; without the entry, the ID comes from the task input and the database name is
			// reset.
			if(userObject != null && userObject.get("Current_Helpdesk") != null) {
				zrHandler.loadMDHDetails((Long) userObject.get("Current_Helpdesk"));
			} else {
				Long helpDeskID = zrHandler.getHelpDeskIDForTask(context.getTaskInputDO());
				zrHandler.loadMDHDetails(helpDeskID);
				ConfigurationInterface.getInstance().resetZRDatabasename();
			}
			
			ZRLogger.log(Level.INFO, "Schedule zoho reports upload task called. Going to upload modified recoreds in reports.zoho.com", Thread.currentThread().getName());
	
			// Skips the run while DataSyncer reports "Running" (case-insensitive), so two uploads
			// never overlap; a null status throws and reaches the generic catch.
			if(dataSync.getUploadStatus().equalsIgnoreCase("Running") == false) {
			
				if(zrHandler.isRequestMigrationCompleted() == true) {
					try {
						dataSync.startUploadData(userObject);
					} catch (ServerException se) {
						
						// 7103: the Zoho Reports database was not found
						if (se.getErrorCode() == 7103) {
							ZRLogger.log(Level.INFO, "ZR Database not Found Error... Reinitiating the sync ", se);						
							// Only this error code is recovered by reinitiating the sync; other
							// ServerExceptions are rethrown to the outer handler, which reports
							// them as a credential problem.
							dataSync.reInitiateSync(userObject);
						} else {
							throw se;
						}
						
					}
				} else {
					ZRLogger.log(Level.INFO, "schedule has been hold because request migration didn't happen  in sdp");
				}
				
			} else {
				ZRLogger.log(Level.INFO, "Already an upload has been initiated, so try again after some time");
			} 
		}catch(ServerException se){
			
			// If the localized lookup fails, message stays null and stopSyncActivity still runs
			// with only the English text.
			try{
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials", new Object[]{ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label});
			}catch(Exception e){
				ZRLogger.log(Level.INFO, "Exception in locale property key value ", e);
			}
			
			String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
			ZRLogger.log(Level.INFO, errorMessage, se);	
			stopSyncActivity(message,errorMessage);
		}catch(UnknownHostException uhe){
			
			try{
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
			}catch(Exception e){
				ZRLogger.log(Level.INFO, "Exception in locale property key value ::: ", e);
			}
			String errorMessage = "There is a problem with your internet connection, please try again later.";
			ZRLogger.log(Level.INFO, errorMessage, uhe);
			stopSyncActivity(message,errorMessage);
		}
		catch(IntegrationException integEx) {
			
			String errorMessage = null;
			// The exception's error message is used as a resource key, giving a localized text
			// with product name and support email filled in, and its US-English version.
			String keyForMessage = integEx.getErrorMessage();
			
			try {
				
				String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer": "sdp.common.servicedesk");
				String supportMailId = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "ae.robo.support.email" : "sdp.robo.support.email");
				
				message = zrHandler.getResourceBuldleString(keyForMessage, new Object[] {productName, supportMailId});
				errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
				
			}
			catch(Exception e) {
					ZRLogger.log(Level.INFO, "Exception in locale property key value ", e);
			}
			
			// errorMessage is still null here if any lookup above failed.
			ZRLogger.log(Level.INFO, errorMessage, integEx);
			stopSyncActivity(message, errorMessage);
			
		}catch(Exception e){
			
			String errorMessage = "Exception while invoking zoho analytics upload tool";
			try {
				
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.error.tool.invocation");
				
			} catch(Exception ex) {
				ZRLogger.log(Level.INFO, "Exception in locale property key value ", ex);
			}

			ZRLogger.log(Level.INFO, errorMessage, e);
			stopSyncActivity(message,errorMessage);	
			
		}finally {
			 try {
				 zrHandler.resetcolumnAliasCache();
			 }
			 catch(Exception e) {
				 ZRLogger.log(Level.INFO, "Exception occurs reset cache of column aliases");
			 }
		}
		
		ZRLogger.log(Level.INFO, "Zoho reports upload tool schedule is completed.");
	}
	
	
	/**
	 * Treats every upload type except "Regular" (case-insensitive), including null, as an initial
	 * upload; for example "Initial" gives true and "regular" gives false.
	 */
	void stopSyncActivity(String message, String errorMessage){
		
		String uploadType = dataSync.getUploadType();
		boolean isInitialDataUpload = Boolean.TRUE;
		
		if(uploadType!=null && uploadType.equalsIgnoreCase("Regular")) {
			isInitialDataUpload = Boolean.FALSE;
		}
		
		try{
			dataSync.stopUploadActivities(isInitialDataUpload, message, errorMessage);
		}catch(Exception e){
			ZRLogger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user", e);
		}
		
	}

	/**
	 * Empty, so stopping the task does not interrupt an upload already in progress.
	 */
	public void stopTask() {
		
	}
}
