/*
 * Base for ORB property managers: init fetches the initial Properties from the ORB using this
 * manager's name lists, and getProperty reads them back. setProperty and override are gated by
 * isPropertySettable and isOverridable, which refuse every name unless a subclass overrides them.
 * init must run before getProperty or setProperty, because both use props, which init assigns.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Validator;

import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

public abstract class DefaultPropertyManager
    implements PropertyManager
{

    /**
     * Returns true only when the value was stored; a rejected name leaves props unchanged.
     */
    public boolean setProperty(String PropName, String PropValue)
    {
        if(isPropertySettable(PropName))
        {
            props.setProperty(PropName, PropValue);
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setProperty(Name,Value)", (new StringBuilder()).append("property: ").append(PropName).append(" is now set to: ").append(PropValue).toString());
            return true;
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "setProperty(Name,Value)", (new StringBuilder()).append("attempt to set property: ").append(PropName).append(" rejected").toString());
        return false;
    }

    protected boolean isPropertySettable(String PropName)
    {
        return false;
    }

    /**
     * A name that fails the length check gives null without consulting props.
     */
    public String getProperty(String PropName)
    {
        if(Validator.isValidPropertyKeyLength(PropName))
            return props.getProperty(PropName);
        else
            return null;
    }

    public void init(ORB orb)
    {
        this.orb = orb;
        setInitialProperties(orb.readProperties(this, getPropertyNames(), getAppletURLPropertyNames()));
    }

    protected void setInitialProperties(Properties properties)
    {
        props = properties;
    }

    public String[] getAppletURLPropertyNames()
    {
        return new String[0];
    }

    protected boolean isOverridable(String name)
    {
        return false;
    }

    /**
     * Stores nothing itself: it only throws BAD_PARAM for names this manager may not hand over and
     * traces the ones it accepts.
     */
    public void override(String name, PropertyManager propertyManager)
    {
        if(!isOverridable(name))
            throw new BAD_PARAM((new StringBuilder()).append("Invalid property name: ").append(name).append(" already managed by ").append(this).toString(), 0x4942f222, CompletionStatus.COMPLETED_NO);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "override:206", (new StringBuilder()).append(" property ").append(name).append(" is now managed by ").append(propertyManager).toString());
    }

    protected ORB orb;
    protected Properties props;
}
