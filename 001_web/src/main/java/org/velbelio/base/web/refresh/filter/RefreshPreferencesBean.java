package org.velbelio.base.web.refresh.filter;

/**
 * <p>Actual class to store preferences on filter pages that need the
 * ability to automatically refresh the page after a given time period.</p>
 * 
 * @see RefreshFilter
 */
public class RefreshPreferencesBean {
    
    /**
     * Negative means no per-page rate is set, and getRefreshRate then falls back to the
     * filter-wide rate.
     */
    public int refreshRate = -1;
    
    public int getRefreshRate() {
        if( refreshRate < 0 ) {
            return RefreshFilter.getRefreshRate();
        }
        return refreshRate;
    }
    
    public void setRefreshRate(int refreshRate) {
        // A rejected value throws and leaves the stored rate unchanged.
        if( RefreshFilter.checkRefreshRate(refreshRate) ) {
            this.refreshRate = refreshRate;
        } else {
            throw new IllegalArgumentException("Refresh Rate cannot be less than " + RefreshFilter.getMinRefreshRate() + " seconds." );
        }
    }

}
