package jes.ioc.dao.dis;

/**
 * 模板定义(dis_template_info)的 MyBatis 映射
 */
public interface DisTemplateInfoMapper {
}
