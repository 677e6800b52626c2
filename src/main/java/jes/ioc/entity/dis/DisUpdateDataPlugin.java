package jes.ioc.entity.dis;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 数据导入插件：由部署的 Spring bean 实现，导入删除、修改数据及上传 Excel 时被调用。
 */
public interface DisUpdateDataPlugin {

	/**
	 * 覆盖导入删除数据前调用
	 * 
	 * @param deletedRows 将被删除的数据行
	 */
	void excelImportDeleteTrigger(String templateId, String bankId, String dataDate, String userId,
			List<Map<String, Object>> deletedRows);

	/**
	 * 导入修改数据后调用
	 * 
	 * @param updatedKeys 被修改数据的主键
	 */
	void excelImportUpdateTrigger(String templateId, String bankId, String dataDate, String userId,
			List<Map<String, Object>> updatedKeys);

	/**
	 * 上传导入文件后调用
	 * 
	 * @param info importType, templateId, dataDate, bankId, templateName
	 */
	void InsertExcel(MultipartFile file, Map<String, String> info);
}
