/*
 * Decides, for each data row, whether that row should be shown.
 */
package org.velbelio.base.web.datainfo.visibility;

import org.velbelio.base.web.datainfo.bean.DataInfoRow;

public interface DataVisibilityManager {
	
	public boolean isDataVisible(DataInfoRow data);
}
