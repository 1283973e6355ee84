package com.sun.ee.perf.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

public class SessionUtil
{
    private HttpSession _sess    = null;

    public SessionUtil(final HttpSession sess) {
        _sess = sess;
    }

    /**
     * The result is the serialized size of the attribute view plus the value view. Both views
     * cover the same session entries, so each entry is counted twice, and each stream also adds
     * its own header bytes. Returns 0 when no session was given.
     */
    public int getSessionSize() {
        int sessAttribSize = 0;
        int sessValSize    = 0;

        if(_sess == null) {
            System.out.println("LM - HttpSession not set for the utility class.");
            return 0;
        } else {
            sessAttribSize = writeSessionAttributes(null);
            sessValSize    = writeSessionValues(null);

            return (sessAttribSize + sessValSize);
        }
    }

    public int writeSessionAttributes(ArrayList failedNames) {

        int attribSize                 = 0;
        ByteArrayOutputStream session_bytes = null;
        ObjectOutputStream sess_oos     = null;

       try {
            session_bytes = new ByteArrayOutputStream();
            sess_oos  = new ObjectOutputStream(session_bytes);
       }
       catch(IOException e) {
            System.out.println("LM - IOException in oos init in writeSessionAttributes");
            e.printStackTrace();
       }
 
       // This throws NullPointerException if the session is null. Only getSessionSize checks for
       // that.
       Enumeration attribNames = _sess.getAttributeNames();
       String attribName = "";
       Object attribObj = null;
        
        if(failedNames == null) {
            failedNames = new ArrayList();
        }
        // The count taken before the pass is the baseline for deciding whether this pass found new
        // failures.
        int knownFailures = failedNames.size();

        while(attribNames.hasMoreElements()) {
            attribName = (String) attribNames.nextElement();
            if(isfailed(attribName, failedNames)) {
                continue;
            }
            attribObj  = _sess.getAttribute(attribName);
            try {

                // Non-null on the first element unless the initial open failed, so this also
                // covers that case.
                if(sess_oos == null) {
                    System.out.println("###### LM - in recovery due to a non serializable sess attribute - this is an app error ####");

                    session_bytes = new ByteArrayOutputStream();
                    sess_oos = new ObjectOutputStream(session_bytes);
                }
 
                sess_oos.writeObject(attribName);
                sess_oos.writeObject(attribObj);
                sess_oos.flush();

            }
            catch (IOException e) {
                System.out.println("LM - IOException while serializing attribName :" + attribName);
                System.out.println("LM - the IOException is :" + e);
                e.printStackTrace();

                // Naming the attribute here makes later passes skip it, and the size change
                // against knownFailures is what triggers the retry.
                failedNames.add(attribName);

                try {
                    session_bytes.close();
                    sess_oos.close();

                    // A null stream tells the loop to open a fresh pair before the next attribute,
                    // so later attributes are not written to a stream left unusable by the failed
                    // write.
                    sess_oos = null;
                    session_bytes = null;
                }
                catch(IOException ee) {
                    System.out.println("$$$$ LM - Couldnt close the oos and bos in recovery");
                    System.out.println("$$$$ LM - recovery cleanup failed " + ee);
                    ee.printStackTrace();
                }
           }
       }

       // retry without the attributes that failed to serialize in this pass
       if(failedNames.size() != knownFailures) {
            System.out.println("LM - Recursive call back into failedAttribs");
            attribSize = writeSessionAttributes(failedNames);
       }
       else {
        // Reached only when this pass added no new failures, so the stream holds every attribute
        // that did not fail. A failure earlier in the pass discards the bytes written before it,
        // which is why the recursive pass is needed to get a full count.
        attribSize = session_bytes.size();
       }

       cleanUp(session_bytes, sess_oos);    

       return attribSize;

   }

     /**
      * This mirrors writeSessionAttributes, using the older getValueNames/getValue API. It has the
      * same retry, skip and recovery rules.
      */
     public int writeSessionValues(ArrayList failedNames) {

       int valSize                = 0; 
       ByteArrayOutputStream bos  = null;
       ObjectOutputStream oos     = null;

        try {
            bos  = new ByteArrayOutputStream();
            oos  = new ObjectOutputStream(bos);
       }
       catch(IOException e) {
            System.out.println("LM - IOException in oos init in writeSessionValues");
            e.printStackTrace();
       }
 
       String valName[] = _sess.getValueNames();

       String attribName = "";
       Object attribObj = null;
        
        if(failedNames == null) {
            failedNames = new ArrayList();
        }
        int knownFailures = failedNames.size();

        for(int i = 0; i < valName.length; i++) {
            attribName = valName[i];
            if(isfailed(attribName, failedNames)) {
                continue;
            }
            attribObj  = _sess.getValue(attribName);
            try {

                if(oos == null) {
                    System.out.println("###### LM - in recovery due to a non serializable sess value - this is an app error ####");

                    bos = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(bos);
                }
 
                oos.writeObject(attribName);
                oos.writeObject(attribObj);
                oos.flush();
            }
            catch (IOException e) {
                System.out.println("LM - IOException while serializing Value linked to Name :" + attribName);
                System.out.println("LM - the IOException is :" + e);
                e.printStackTrace();

                failedNames.add(attribName);

                try {
                    bos.close();
                    oos.close();

                    oos = null;
                    bos = null;
                }
                catch(IOException ee) {
                    System.out.println("$$$$ LM - Couldnt close the oos and bos in recovery");
                    System.out.println("$$$$ LM - recovery cleanup failed " + ee);
                    ee.printStackTrace();
                }
           }
       }

       // retry without the values that failed to serialize in this pass
       if(failedNames.size() != knownFailures) {
            System.out.println("LM - Recursive call back into failedVals");
            valSize = writeSessionValues(failedNames);
        }
        else {
            valSize           = bos.size();
        }

       cleanUp(bos, oos);

       return valSize;

   }


  /**
   * Either stream may be null, and each null is skipped. If closing bos throws, oos is left open.
   */
  public void cleanUp(ByteArrayOutputStream bos, ObjectOutputStream oos) {
         try {
            if(bos != null) {
                bos.close();
            }
            if(oos != null) {
                oos.close();
            }
        }
        catch(IOException e) {
            System.out.println("LM - IOException in bos and oos cleanup .." + e);
            e.printStackTrace();
        }

  }

  /**
   * This is a linear scan with exact, case-sensitive name matching. A null entry in failedNames
   * throws NullPointerException.
   */
  public boolean isfailed(String attribName, ArrayList failedNames) {
       for(int i = 0; i < failedNames.size(); i++) {
          if(((String) failedNames.get(i)).equals(attribName)) {
              return true;
          }
       }
       return false;
  } 

}
