package com.calvodex.zrmeinteg.recorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The records that wait for upload (ZRPendingRecords): the host records there the ids of records
 * changed without their time columns changing.
 */
public class DataRecorder
{
	private static final DataRecorder DATA_RECORDER = new DataRecorder();

	public static DataRecorder getInstance()
	{
		return DATA_RECORDER;
	}

	/**
	 * The ids of the module's records that wait since no later than operationTime, deleted ones
	 * or not, as a sub query; null when none wait.
	 */
	public SelectQuery subQueryPendingStaticIDRecords(Long moduleId, boolean isDeleted, Long operationTime) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ZRPendingRecords", "MODULEID"), moduleId, Criteria.EQUAL)//No I18N
				.and(new Criteria(Column.getColumn("ZRPendingRecords", "ISDELETED"), isDeleted, Criteria.EQUAL))//No I18N
				.and(new Criteria(Column.getColumn("ZRPendingRecords", "OPERATIONTIME"), operationTime, Criteria.LESS_EQUAL));//No I18N
		if (DataAccessUtil.getInstance().get("ZRPendingRecords", criteria).getFirstRow("ZRPendingRecords") == null)//No I18N
		{
			return null;
		}
		SelectQuery query = new SelectQueryImpl(new Table("ZRPendingRecords"));//No I18N
		query.addSelectColumn(Column.getColumn("ZRPendingRecords", "RECORDID"));//No I18N
		query.setCriteria(criteria);
		return query;
	}
}
