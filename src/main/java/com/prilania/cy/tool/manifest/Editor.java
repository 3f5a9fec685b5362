/*
 * Base for channel editors: prepare points mManifestFile at AndroidManifest.xml under the decoded
 * root. The base prepare never sets isPrepared, so checkPrepare throws until a subclass sets it.
 */
package com.prilania.cy.tool.manifest;

import java.io.File;

public abstract class Editor {
    protected File mManifestFile;
    boolean isPrepared = false;

    protected void checkPrepare(){
        if(!isPrepared){
            throw new RuntimeException("please call Editor.prepare() !");
        }
    }

    public void prepare(File apkRoot) {
        mManifestFile = new File(apkRoot, "AndroidManifest.xml");
    }

    public abstract void setChannelName(String channelName);

    public abstract void setChannelValue(String channelValue);

    public abstract void commit();
}
