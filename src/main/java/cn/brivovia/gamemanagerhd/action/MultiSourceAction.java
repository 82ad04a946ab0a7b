package cn.brivovia.gamemanagerhd.action;

import cn.brivovia.gamemanagerhd.action.datasource.BaseListAction;

import java.util.Hashtable;

/**
 * Keeps a table of list data sources keyed by each source's getParamName(), so subclasses can
 * resolve an src query value to a source. The table is created on the first registration, and
 * registering another source with the same key replaces the earlier one.
 */
public abstract class MultiSourceAction extends AbstractAction {

	/**
	 * 注册的列表数据表
	 */
	private Hashtable<String, BaseListAction> mDataSourceTable;
	
	public BaseListAction getDataSource(String src) {
		if (mDataSourceTable != null) {
			return mDataSourceTable.get(src);
		}
		return null;
	}
	
	public void registerDataSource(BaseListAction dataSource) {
		if (dataSource == null) {
			return;
		}
		if (mDataSourceTable == null) {
			mDataSourceTable = new Hashtable<String, BaseListAction>(2);
		}
		mDataSourceTable.put(dataSource.getParamName(), dataSource);
	}
	
	public void unregisterDataSource(String src) {
		if (src == null || mDataSourceTable == null) {
			return;
		}
		mDataSourceTable.remove(src);
	}
}
