/* verifyInfoWin(templateId, dataKey): the verify results (column, error) of one row, paged from getVerifyInfos.ajax. */
function verifyInfoWin(templateId, dataKey) {
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, '校验结果：' + (dataKey || ''), box);
	var list = jes.el('div', null, null, box);
	var start = 0, limit = 20;
	function load() {
		jes.get('getVerifyInfos.ajax?f=WANG.0101', { templateId: templateId, dataKey: dataKey, start: start, limit: limit }, function (r) {
			list.innerHTML = '';
			var rows = (r && r.datas) || [];
			for (var i = 0; i < rows.length; i++) rows[i].COLUMN_NAME = rows[i].COLUMN_NAME || rows[i].COLUMN_ID;
			jes.grid(list, ['COLUMN_NAME', 'ERROR_INFO'], { COLUMN_NAME: '字段', ERROR_INFO: '错误信息' }, rows);
			var total = (r && r.total) || 0;
			var p = jes.el('p', null, rows.length ? '共 ' + total + ' 条 ' : '无校验错误 ', list);
			if (start > 0) jes.button('上一页', function () { start -= limit; load(); }, p);
			if (start + limit < total) jes.button('下一页', function () { start += limit; load(); }, p);
		});
	}
	load();
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
	return box;
}
