package jes.subsystem.s;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**
 * 在线日志 jes_online_log: progress messages of a background task, which the page reads back by
 * thread id in LOG_ID order.
 */
@Service
public class OnlineLogService {

	private static final Logger logger = Logger.getLogger(OnlineLogService.class);
	private static final int MAX_MESSAGE_LENGTH = 4000;

	/**
	 * Appends a message to the log of a task. A failure to write is logged and does not stop the
	 * task.
	 */
	public void insertOnlineLog(String threadId, String message, String userId) {
		String text = message != null && message.length() > MAX_MESSAGE_LENGTH
				? message.substring(0, MAX_MESSAGE_LENGTH) : message;
		try {
			JdbcSupportDAO.getJdbcTemplate().update(
					"insert into jes_online_log (LOG_ID, THREAD_ID, LOG_MSG, USER_ID, LOG_TIME)"
							+ " values (jes_online_log_seq.nextval, ?, ?, ?, ?)",
					threadId, text, userId, new Timestamp(System.currentTimeMillis()));
		} catch (DataAccessException e) {
			logger.error("写入在线日志失败: " + threadId + " " + message, e);
		}
	}
}
