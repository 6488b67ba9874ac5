select dt, count(*) from ods.orders group by dt
