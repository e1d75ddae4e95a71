/*
 * Scheduled task that syncs data from every Opera data source in turn, while holding a distributed
 * lock so that overlapping runs end at once. It reads an optional bill number, phone number and
 * date window from the task parameters, filling a missing start or end with today's bounds. It
 * then loads every front-system config whose name contains "Opera" and passes each one to
 * OperaCommonLogicService.dealCreateDBConnMethod with the same parameters and one shared
 * JSONArray.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;

import org.apache.commons.lang3.StringUtils;

/**
 * 定时任务，依次从每一个Opera数据源同步数据
 */
public class SyncOperaDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SyncOperaDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        logger.info("SyncOperaDataTask，开启同步Opera数据的功能！");
        //在各个Opera数据源的处理之间共用
        JSONArray jsonArray = new JSONArray();
        // The lock is keyed by the class name, and try-with-resources releases it on every exit,
        // including the early return when the lock is busy.
        try (DLock lock = DLock.create(SyncOperaDataTask.class.getName())) {
            //1秒内未获取到锁则直接结束本次执行
            if (!lock.tryLock(1000L)) {
                logger.error("当前定时任务的线程未获取到相关的锁机制！");
                // Returning here skips the closing log line, so a skipped run logs only the start
                // and the error.
                return;
            }
            //获取传入的参数：单据号、手机号、起始时间、结束时间
            String billNo = (String) paramsMap.get("billNo");
            String phoneNumber = (String) paramsMap.get("phoneNumber");
            // Each parameter is cast to String, so a non-string value under one of these keys
            // throws ClassCastException before any sync starts.
            String startDate = (String) paramsMap.get("startDate");
            //如果起始时间为空的时候，默认为当天的开始时间
            if (StringUtils.isEmpty(startDate)) {
                startDate = DateUtils.format(DateUtils.getDayStart(new Date()));
            }
            //结束时间为空的话，默认为当天的结束时间
            String endDate = (String) paramsMap.get("endDate");
            if (StringUtils.isEmpty(endDate)) {
                endDate = DateUtils.format(DateUtils.getDayEnd(new Date()));
            }
            logger.info("SyncOperaDataTask, billNo:{}, startDate:{}, endDate:{}", billNo, startDate, endDate);
            //用于读取前置系统的配置
            BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
            //按名称获取全部Opera类型的数据源
            String systemKey = "Opera";
            // The leading and trailing % match "Opera" anywhere in the name, so a name such as
            // "HZ-Opera-01" is selected as well as "Opera".
            QFilter qFilter = new QFilter("name", "like","%"+systemKey+"%");
            //读取对应的数据源信息
            DynamicObjectCollection dynamicObjectCollection = orgMappingService.loadSystemCfgDataByCondition(qFilter);
            logger.info("读取的Opera数据源共有：{}", dynamicObjectCollection.size());
            OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
            // Data sources are handled one after another on this thread, and any exception that
            // escapes one call ends the loop and skips the remaining sources.
            for (DynamicObject frontSystemObject : dynamicObjectCollection) {
                //逐个数据源进行同步处理
                operaCommonLogicService.dealCreateDBConnMethod(frontSystemObject, jsonArray,
                        billNo,phoneNumber,startDate,endDate);
            }
        }
        logger.info("SyncOperaDataTask，结束同步Opera数据的功能！");
    }
}
