-- The Opera front system's database for the start and the tests (an in-memory H2 database).
create table if not exists folio (billno varchar(32), phone varchar(20), guestname varchar(64), amount decimal(18, 2), tax decimal(18, 2), billdate timestamp);
delete from folio;
insert into folio values ('F1001', '13800000001', '张三', 500.00, 30.00, current_timestamp);
insert into folio values ('F1002', '13800000002', '李四', 300.00, 18.00, current_timestamp);
insert into folio values ('F0901', '13800000003', '王五', 200.00, 12.00, timestamp '2026-01-01 10:00:00');
