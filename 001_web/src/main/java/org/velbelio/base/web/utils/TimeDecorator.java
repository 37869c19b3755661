/*
 * Formats a millisecond time value for a display table column, using the date format and time zone
 * stored in the session. The value may arrive as a Long, a BigDecimal or a numeric String; any
 * other type, an unparseable string, or a negative value prints as "None".
 */
package org.velbelio.base.web.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;
import org.velbelio.base.web.time.TimeUtils;

/**
 * <p>This will decorate a time column so that it is displayed according to 
 * the date format and time zone stored in the session</p>
 * 
 */
public class TimeDecorator implements DisplaytagColumnDecorator {
    
    public Object decorate(Object object, PageContext pageContext, MediaTypeEnum mediaTypeEnum) throws DecoratorException {
        
        String format = (String)pageContext.getAttribute( "dateFormat", PageContext.SESSION_SCOPE );
        String timezone = (String)pageContext.getAttribute( "timeZone", PageContext.SESSION_SCOPE );
        
        // The -1 sentinel remains when the object is null or of another type, which leads to
        // "None".
        long millis = -1L;
        
        if( object instanceof Long ) {
            millis = (Long)object;
        } else if( object instanceof BigDecimal ) {
            // longValue drops any fraction, so 1500.9 becomes 1500.
            millis = ((BigDecimal)object).longValue();
        } else if( object instanceof String ) {
            try {
                millis = Long.valueOf( (String)object );
            } catch( Exception e ) {
                // After a parse failure millis stays -1, so the cell shows "None".
                e.printStackTrace();
            }
        }
        
        // Zero is accepted and formats as the epoch.
        if ( millis < 0 ) {
            return "None";
        } else {
            
            // A new formatter is built for each call, so no formatter state is shared between
            // cells or requests.
            SimpleDateFormat df = new SimpleDateFormat( TimeUtils.convertToSimpleDateFormat( format ) );
            // Without a session time zone, the JVM's default zone applies.
            if( timezone != null ) {
                df.setTimeZone( TimeZone.getTimeZone( timezone ) );
            }
            
            return df.format( new Date( millis ) );
        }
    }
}
