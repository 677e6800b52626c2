/* 报文下载: counts per report type, the base and monthly zip downloads, report states and the feedback upload. */
(function () {
	var app = document.getElementById('app');
	jes.el('h3', null, '报文下载', app);
	var bar = jes.el('p', null, null, app);
	jes.el('label', null, '数据日期 ', bar);
	var date = jes.el('input', { type: 'date', name: 'dataDate' }, null, bar);
	var msg = jes.el('p', null, '', app);
	var list = jes.el('div', null, null, app);

	function answer(r, x) {
		if (x && x.status !== 200) return '请求失败：HTTP ' + x.status;
		if (r && typeof r === 'object') return (String(r.success) === 'true' ? '成功' : '失败') + (r.msg ? '：' + r.msg : '');
		return r === undefined || r === null || r === '' ? '完成' : String(r);
	}
	function col(row, c) {
		var v = row[c] !== undefined ? row[c] : row[c.toLowerCase()];
		return v === undefined || v === null ? '' : v;
	}
	function needDate() {
		if (date.value) return false;
		msg.textContent = '请输入数据日期';
		return true;
	}
	function count() {
		if (needDate()) return;
		jes.get('getStatisticalNumber.ajax?f=WANG.0103', { dataDate: date.value }, function (r, x) {
			list.innerHTML = '';
			if (x.status !== 200 || !r || r.length === undefined) {
				msg.textContent = '统计失败：HTTP ' + x.status;
				return;
			}
			var rows = [];
			for (var i = 0; i < r.length; i++) rows.push({ REPORT_TYPE: col(r[i], 'REPORT_TYPE'), HIVE_REPORT: col(r[i], 'HIVE_REPORT'), NOT_REPORT: col(r[i], 'NOT_REPORT') });
			jes.grid(list, ['REPORT_TYPE', 'HIVE_REPORT', 'NOT_REPORT'], { REPORT_TYPE: '报表类型', HIVE_REPORT: '已上报', NOT_REPORT: '未上报' }, rows);
		});
	}
	jes.button('统计', count, bar);

	var links = jes.el('p', null, null, app);
	var base = jes.el('a', null, '下载基础报文', links);
	jes.el('span', null, '　', links);
	var month = jes.el('a', null, '下载月报报文', links);
	function setLinks() {
		var q = 'f=WANG.0103&' + jes.query({ dataDate: date.value });
		base.href = 'downLoadeBaseReport.do?' + q;
		month.href = 'downLoadeMonthReport.do?' + q;
	}
	base.onclick = month.onclick = function () { return !needDate(); };
	date.onchange = setLinks;
	setLinks();

	var STATS = [['reported', '已上报'], ['fbSuccess', '上报成功'], ['unReport', '未上报']];
	function statButtons(isBase, label) {
		var p = jes.el('p', null, label + '：', app);
		for (var i = 0; i < STATS.length; i++) {
			(function (stat, text) {
				jes.button(text, function () {
					if (!isBase && needDate()) return;
					if (!confirm(label + '置为“' + text + '”？')) return;
					jes.post('setReportStat.ajax?f=WANG.0103', { isBase: isBase, stat: stat, dataDate: date.value }, function (r, x) {
						msg.textContent = answer(r, x);
						if (date.value) count();
					});
				}, p);
			})(STATS[i][0], STATS[i][1]);
		}
	}
	statButtons(true, '基础报表上报状态');
	statButtons(false, '日常及月报上报状态（按数据日期）');

	var up = jes.el('form', { method: 'post', enctype: 'multipart/form-data' }, null, app);
	jes.el('label', null, '上传反馈压缩文件 ', up);
	jes.el('input', { type: 'file', name: 'file' }, null, up);
	jes.button('上传', function () {
		jes.send('POST', 'upLoadZipFile.do?f=WANG.0103', new FormData(up), null, function (r, x) {
			msg.textContent = r === null ? '未选择文件或文件为空' : answer(r, x);
		});
	}, up);
})();
