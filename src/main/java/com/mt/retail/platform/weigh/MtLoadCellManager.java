/*
 * Keeps at most one active load cell, created and torn down as the InterfaceManager reports
 * devices arriving and leaving. The class is the InterfaceManager's callback both for identifying
 * USB devices, by delegating to MtLoadCellList, and for add and remove events. init stores the
 * model listener and then starts the InterfaceManager with this object as both callbacks.
 */
package com.mt.retail.platform.weigh;

import android.content.Context;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.platform.interfacemodule.IInterfaceChangedListener;
import com.mt.retail.platform.interfacemodule.IInterfaceInfoCallback;
import com.mt.retail.platform.interfacemodule.IMtInterface;
import com.mt.retail.platform.interfacemodule.InterfaceManager;

class MtLoadCellManager implements IInterfaceInfoCallback, IInterfaceChangedListener {
    private IMtLoadCell mLoadCell;
    private ILoadCellModelListener mILoadCellModelListener;

    /**
     * Eagerly created singleton; every caller shares the same current load cell.
     */
    private final static MtLoadCellManager mManagerInstance = new MtLoadCellManager();
    private MtLoadCellManager() {}

    static MtLoadCellManager getInstance() {
        return mManagerInstance;
    }

    void init(Context context, ILoadCellModelListener loadCellListener) {
        // Stored before the InterfaceManager starts, since each load cell built on a device event
        // takes this listener.
        mILoadCellModelListener = loadCellListener;
        InterfaceManager.getInstance().init(context, this, this);
    }

    /**
     * Returns null whenever no device is attached, so callers must check.
     */
    IMtLoadCell getLoadCell() {
        if(mLoadCell == null) {
            MtLog.w("Load Cell is Null!");
        }
        return mLoadCell;
    }

    /**
     * The load cell is shut down before its interface manager goes away.
     */
    void shutdown(Context context) {
        if(mLoadCell != null) {
            mLoadCell.shutdown();
            mLoadCell = null;
        }

        InterfaceManager.shutdown(context);
    }

    private void addLoadCell(IMtInterface mtInterface) {
        // A newly added device replaces the current load cell, which is shut down first.
        if(mLoadCell != null) {
            mLoadCell.shutdown();
            mLoadCell = null;
        }

        // The interface's type code selects the branch; 330 and 220 types, app or boot, all get an
        // MtLoadCellFresh and doInit.
        if(MtLoadCellList.isFreshLoadCellPort(mtInterface.getInterfaceType()) || MtLoadCellList.isFreshLoadCellPortBoot(mtInterface.getInterfaceType())) {
            MtLog.i("== Add Fresh load cell Begin ==");
            mLoadCell = new MtLoadCellFresh(mtInterface, mILoadCellModelListener);
            mLoadCell.doInit();
            MtLog.i("== Add Fresh load cell End ==");
        } else if(MtLoadCellList.isAMILoadCellPort(mtInterface.getInterfaceType()) || MtLoadCellList.isAMILoadCellPortBoot(mtInterface.getInterfaceType())) {
            MtLog.i("== Add AMI load cell Begin ==");
            mLoadCell = new MtLoadCellFresh(mtInterface, mILoadCellModelListener);
            mLoadCell.doInit();
            MtLog.i("== Add AMI load cell End ==");
        } else {
            // Any other type leaves no load cell at all, since the previous one was already
            // cleared.
            MtLog.w("== Add Load cell failed, Should Never Happen!! ==");
            return;
        }
    }

    private void deleteLoadCell(IMtInterface mtInterface) {
        if(mLoadCell == null) {
            return;
        }

        // Identity check so that removing some other device leaves the active load cell running.
        if(mtInterface != mLoadCell.getMtInterface()) {
            MtLog.w("load cell is not same!");
            return;
        }

        MtLog.i("load cell is Deleted!");
        mLoadCell.shutdown();
        mLoadCell = null;
    }

    @Override
    public boolean isMtUsbInterface(int vId, int pId) {
        return MtLoadCellList.isMtUsbInterface(vId, pId);
    }

    @Override
    public String getInterfaceDescription(int type) {
        return MtLoadCellList.getInterfaceDescription(type);
    }

    @Override
    public int getUsbPortType(int vId, int pId) {
        return MtLoadCellList.getUsbPortType(vId, pId);
    }

    @Override
    public void onAddNewDevice(IMtInterface mtInterface) {
        addLoadCell(mtInterface);
    }

    @Override
    public void onDeleteDevice(IMtInterface mtInterface) {
        deleteLoadCell(mtInterface);
    }
}
