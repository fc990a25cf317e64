package garlaTix;

import java.io.Serializable;

/**
 * The base of every request a client sends and every reply the server writes
 */
public class Message implements Serializable {
    
    /**
     * Names the job the server runs for this request. The client sets it before every write.
     */
    private String serviceType;
    /**
     * Null unless the server sets it. The tests read null or "SUCCESS" as done and "FAILURE" as
     * refused.
     */
    private String result;
    String userID;
    
    
    public String getServiceType()
    {
        return serviceType;
    }
    
    
    public void setServiceType(String service_type)
    {
        serviceType = service_type;
    }
    
    
    public String getResult()
    {
        return result;
    }
    
    
    public void setResult(String rslt)
    {
        result = rslt;
    }
    
    
    public String getUserID()
    {
        return userID;
    }
}
