/*
 * Scheduled task that processes asynchronous invoice-issuing records, one worker per issue
 * channel, on a fixed thread pool while holding a distributed lock. Each worker copies the
 * caller's request context and loads up to getQueryCount() records of its channel created in the
 * last seven days. It then passes them to the handler that AbstractAsyncIssueHandler resolves for
 * that channel. The main thread waits on a latch for all workers and then shuts the pool down, and
 * a cache entry marks the run until the outer finally removes it.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.async.AbstractAsyncIssueHandler;
import kd.imc.sim.async.IAsyncIssueHandler;
import kd.imc.sim.common.helper.ExecutorServiceHelper;

/**
 * 异步开票定时任务，按开票渠道并发处理近7天的异步开票记录
 */
public class SyncTGInvoiceTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SyncTGInvoiceTask.class);

    /**
     * Each entry starts one worker and adds one count to the latch, and is passed as the key to
     * AbstractAsyncIssueHandler.getAsyncIssueHandler.
     */
    private static final String[] issueChannels = {
            "lqpt", "hbhx",
            "ly", "rpa"
    };

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        boolean locked = false;
        try {
            try (DLock lock = DLock.create(SyncTGInvoiceTask.class.getName())) {
                locked = lock.tryLock(1000L);
                if (!locked) {
                    return;
                }
                //标记任务正在运行，结束时移除
                CacheHelper.put(SyncTGInvoiceTask.class.getName() + "run", SyncTGInvoiceTask.class.getName());
                // The filter is built once from the current time, so all four channels use the
                // same seven-day cutoff.
                QFilter dateFilter = new QFilter("createdate", ">=", DateUtils.addDay(new Date(), -7));
                // The context is captured on the scheduling thread so that each pool thread can
                // install a copy of it before querying.
                RequestContext context = RequestContext.get();
                ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
                CountDownLatch countdownlatch = new CountDownLatch(issueChannels.length);
                for (String issueChannel : issueChannels) {
                    executorService.execute(() -> {
                        try {
                            RequestContext.copyAndSet(context);
                            QFilter qFilter = new QFilter("issuechannel", "=", issueChannel);
                            // Ascending querycount, then createdate, puts the least-queried and
                            // then oldest records first within the limit, so with 900 matching
                            // records and a limit of 500, the 400 with the highest query counts
                            // wait for a later run.
                            DynamicObject[] asyncInvoices = BusinessDataServiceHelper.load("sim_async_issue_invoice",
                                    String.join(",", "orderno",
                                            "querycount",
                                            "issuechannel",
                                            "govorderno",
                                            "salertaxno"), new QFilter[]{qFilter, dateFilter}, String.format("%s asc, %s asc", "querycount", "createdate"), getQueryCount());
                            // An empty channel returns early, but the finally block still counts
                            // the latch down.
                            if (asyncInvoices.length == 0) {
                                return;
                            }
                            try {
                                IAsyncIssueHandler hanler = AbstractAsyncIssueHandler.getAsyncIssueHandler(issueChannel);
                                hanler.handlerInvoice(Arrays.stream(asyncInvoices).collect(Collectors.toList()));
                            } catch (Exception e) {
                                LOGGER.error("SyncTGInvoiceTask error ", e);
                            }
                        } finally {
                            // Counting down in finally keeps the latch reaching zero even if
                            // loading throws; otherwise await would block forever.
                            countdownlatch.countDown();
                        }
                    });

                }
                try {
                    // await has no timeout, so a handler that never returns keeps this task and
                    // its lock held indefinitely.
                    countdownlatch.await();
                    executorService.shutdown();
                } catch (Exception e) {
                    LOGGER.error("SyncTGInvoiceTask error ", e);
                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("异步开票定时任务执行结束");
                }
            }
        } finally {
            // Clears the run flag of this run; a run that did not get the lock leaves the flag of
            // the run that holds it.
            if (locked) {
                CacheHelper.remove(SyncTGInvoiceTask.class.getName() + "run");
            }
        }
    }

    /**
     * 获取每个开票渠道每次查询的异步开票记录数量
     *
     * @return 查询数量，默认500
     */
    public static int getQueryCount() {
        int queryCount = 500;
        //获取自定义配置，异常不影响，默认使用500的固定值
        try {
            String queryCountStr = ImcConfigUtil.getValue(CacheKeyEnum.ASYNC_ISSUE_INVOICE_QUERY_COUNT);
            // A missing or non-numeric value makes parseInt throw and keeps the default, so "200"
            // yields 200 but "abc" yields 500, while zero or negative numbers pass through
            // unchanged.
            queryCount = Integer.parseInt(queryCountStr);
        } catch (Exception e) {
            //IGNORE
        }
        return queryCount;
    }
}
