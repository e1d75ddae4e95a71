/*
 * Stand-in for the host platform (kd.bos.*): runs an operation on records. The plug-in registered
 * for (entity, operation key) adds validators; a record with errors leaves the operation and its
 * errors go into the result; the rest go through the transaction (a KDException there rolls the
 * store back and becomes the result's error), then afterExecuteOperationTransaction. An operation
 * of delete type (optype.<entity>.<key>=delete) removes them, one of save type (=save) stores them;
 * "save" also stores them and
 * writes back into their source bills (sourcebilltype, sourcebillid) through the write-back
 * plug-in registered as wb.<entity>: the source bills are read, stored again, and the plug-in hears both.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Plugins;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /** Runs the operation on the stored records with those primary keys. */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entity, BusinessDataServiceHelper.load(entity, null, new QFilter("id", "in", pks).toArray()), option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        // This stub uses at most one plug-in, the one registered for the key, where the platform
        // runs every plug-in bound to the operation.
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Plugins.create(Plugins.keyFor("op", entity, operationKey));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        List<ExtendedDataEntity> failed = new ArrayList<>();
        if (plugIn != null) {
            plugIn.setOption(option == null ? OperateOption.create() : option);
            plugIn.setOperationResult(result);
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugIn.onAddValidators(validators);
            for (AbstractValidator validator : validators.getValidators()) {
                validator.setDataEntities(extended);
                validator.setOperateKey(operationKey);
                validator.validate();
                for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrors().entrySet()) {
                    failed.add(e.getKey());
                    for (String message : e.getValue()) {
                        result.getErrors().add(e.getKey().getDataEntity().getPkValue() + ": " + message);
                    }
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : extended) {
            if (!failed.contains(dataEntity)) {
                valid.add(dataEntity.getDataEntity());
            }
        }
        DynamicObject[] passing = valid.toArray(new DynamicObject[0]);
        // In this stub only beginOperationTransaction runs inside the transaction, and the store
        // writes below happen after it closes. beforeExecuteOperationTransaction and
        // endOperationTransaction are never raised, unlike the platform, which raises both around
        // writes done within the operation's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (plugIn != null && passing.length > 0) {
                    BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(passing);
                    plugIn.beginOperationTransaction(args);
                    passing = args.getDataEntities();
                }
            } catch (KDException e) {
                tx.markRollback();
                result.getErrors().add(e.getMessage());
                return result;
            }
        }
        String optype = "save".equals(operationKey) ? "save" : Plugins.property(Plugins.keyFor("optype", entity, operationKey));
        for (DynamicObject dataEntity : passing) {
            if ("save".equals(optype)) {
                Store.save(dataEntity);
            } else if ("delete".equals(optype)) {
                DeleteServiceHelper.delete(entity, new QFilter("id", "=", dataEntity.getPkValue()).toArray());
            }
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        if (plugIn != null && passing.length > 0) {
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(passing));
        }
        AbstractWriteBackPlugIn writeBack = (AbstractWriteBackPlugIn) Plugins.create("wb." + entity);
        if (writeBack != null && "save".equals(operationKey)) {
            writeBack(writeBack, passing);
        }
        return result;
    }

    private static void writeBack(AbstractWriteBackPlugIn plugIn, DynamicObject[] targets) {
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject target : targets) {
            DynamicObject source = target.get("sourcebilltype") == null ? null
                    : BusinessDataServiceHelper.loadSingle(target.get("sourcebillid"), target.getString("sourcebilltype"));
            if (source != null) {
                sources.add(source);
            }
        }
        DynamicObject[] bills = sources.toArray(new DynamicObject[0]);
        plugIn.afterReadSourceBill(new AfterReadSourceBillEventArgs(bills));
        for (DynamicObject bill : bills) {
            Store.save(bill);
        }
        plugIn.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(bills));
    }
}
