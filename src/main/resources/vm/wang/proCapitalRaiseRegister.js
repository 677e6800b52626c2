$!onlineLogWindow
$!verifyInfoWinFun
/* 产品资金募集信息 register / audit page: list, add, update, delete, verify, statistics, download, flows and the import. */
(function () {
	var isAudit = '$!isAudit' === 'true';
	var dataDate = #wangJs($dataDate);
	var custTypes = #wangDict($WANG_CUSTTYPE);
	var custTypeList = #wangList($WANG_CUSTTYPE2);
	var currMap = #wangDict($currMap);
	var areaInsts = #wangList($areaInsts);
	var flows = #wangList($flows);
	var ssId = #wangJs($ssId);
	var templateId = #wangJs($templateId);
	var KEYS = ['PDATE', 'PCODE', 'PINSTCODE', 'NCUSTYPE', 'PCURCODE'];
	var LABELS = {
		PDATE: '数据日期', PCODE: '产品代码', POUTCODE: '发起机构内部产品代码', PINSTCODE: '机构', NCUSTYPE: '单位/个人', PCURCODE: '币种',
		NSGMONEY: '申购金额', NSGMONEYRMB: '申购金额折人民币', NDHMONEY: '兑付/赎回金额', NDHMONEYRMB: '兑付/赎回金额折人民币',
		NQMMONEY: '期末产品金额', NQMMONEYRMB: '期末产品金额折人民币', CHECK_STAT: '校验状态', FLOW_STAT: '流程状态', PATCH_STAT: '上报状态'
	};
	var start = 0, limit = 20, rows = [];
	var app = document.getElementById('app');
	jes.el('h3', null, isAudit ? '产品资金募集信息审核' : '产品资金募集信息录入', app);

	function answer(r, x) {
		if (x && x.status !== 200) return '请求失败：HTTP ' + x.status;
		if (r && typeof r === 'object') return (String(r.success) === 'true' ? '成功' : '失败') + (r.msg ? '：' + r.msg : '');
		return r === undefined || r === null || r === '' ? '完成' : String(r);
	}
	function text(v) {
		return v === undefined || v === null ? '' : String(v);
	}
	function named(code, name) {
		return name ? code + ' ' + name : text(code);
	}
	var instNames = {}, instOptions = [], custOptions = [], currOptions = [];
	for (var i = 0; i < areaInsts.length; i++) {
		instNames[areaInsts[i].INST_ID] = areaInsts[i].INST_NAME;
		instOptions.push({ key: areaInsts[i].INST_ID, value: named(areaInsts[i].INST_ID, areaInsts[i].INST_NAME) });
	}
	for (var j = 0; j < custTypeList.length; j++) custOptions.push({ key: custTypeList[j].key, value: named(custTypeList[j].key, custTypeList[j].value) });
	for (var c in currMap) currOptions.push({ key: c, value: named(c, currMap[c].value) });

	var query = jes.form(app, [
		{ name: 'f.A.PDATE:eq', label: LABELS.PDATE, value: dataDate },
		{ name: 'f.A.PCODE:eq', label: LABELS.PCODE },
		{ name: 'f.A.PINSTCODE:eq', label: LABELS.PINSTCODE, options: instOptions },
		{ name: 'f.A.NCUSTYPE:eq', label: LABELS.NCUSTYPE, options: custOptions },
		{ name: 'f.A.PCURCODE:eq', label: LABELS.PCURCODE, options: currOptions }
	]);
	query.inputs['f.A.PDATE:eq'].type = 'date';
	jes.button('查询', function () { start = 0; load(); }, query);

	var bar = jes.el('p', null, null, app);
	var msg = jes.el('p', null, '', app);
	var list = jes.el('div', null, null, app);
	var pager = jes.el('p', null, null, app);

	function keyOf(row) {
		var k = {};
		for (var i = 0; i < KEYS.length; i++) k[KEYS[i]] = text(row[KEYS[i]]);
		return k;
	}
	/* the data key the verify results are stored under: PDATE,PINSTCODE,NCUSTYPE,PCODE,PCURCODE */
	function dataKey(row) {
		return [row.PDATE, row.PINSTCODE, row.NCUSTYPE, row.PCODE, row.PCURCODE].join(',');
	}
	/* the update page fills its form from the request parameters, so the whole row is sent */
	function openUpdate(row, extra) {
		var p = {};
		for (var k in row || {}) if (row[k] !== null && typeof row[k] !== 'object') p[k] = row[k];
		for (var e in extra) p[e] = extra[e];
		jes.get('getProCapitalRaiseUpdatePage.do?f=WANG.0106', p, function (s, x) {
			if (x.status === 200) window.eval(s);
			else msg.textContent = '打开失败：HTTP ' + x.status;
		});
	}
	function load() {
		var p = query.values();
		p.start = start;
		p.limit = limit;
		download.href = 'collectionExcelDowload.do?f=WANG.0106&' + jes.query(query.values());
		jes.get('listProCapitalRaises.ajax?f=WANG.0106', p, function (r, x) {
			list.innerHTML = '';
			pager.innerHTML = '';
			rows = [];
			if (x.status !== 200) {
				msg.textContent = '查询失败：HTTP ' + x.status;
				return;
			}
			var datas = (r && r.datas) || [], shown = [];
			for (var i = 0; i < datas.length; i++) {
				var d = datas[i], v = {};
				for (var k in d) v[k] = d[k];
				v.PINSTCODE = named(d.PINSTCODE, instNames[d.PINSTCODE]);
				v.NCUSTYPE = named(d.NCUSTYPE, custTypes[d.NCUSTYPE] && custTypes[d.NCUSTYPE].value);
				v.PCURCODE = named(d.PCURCODE, currMap[d.PCURCODE] && currMap[d.PCURCODE].value);
				v.data = d;
				shown.push(v);
			}
			var t = jes.grid(list, ['PDATE', 'PCODE', 'POUTCODE', 'PINSTCODE', 'NCUSTYPE', 'PCURCODE', 'NSGMONEY', 'NSGMONEYRMB', 'NDHMONEY', 'NDHMONEYRMB',
				'NQMMONEY', 'NQMMONEYRMB', 'CHECK_STAT', 'FLOW_STAT', 'PATCH_STAT'], LABELS, shown, function (tr, v) {
				var row = v.data, td = jes.el('td', null, null, tr);
				rows.push({ row: row, box: jes.el('input', { type: 'checkbox' }, null, td) });
				if (!isAudit) {
					jes.button('修改', function () { openUpdate(row, {}); }, td);
					jes.button('删除', function () {
						if (!confirm('删除该条募集信息？')) return;
						jes.post('deleteProCapitalRaise.ajax?f=WANG.0106', keyOf(row), function (r, x) {
							msg.textContent = answer(r, x);
							load();
						});
					}, td);
					jes.button('校验', function () { verify(row); }, td);
				} else {
					jes.button('查看', function () { openUpdate(row, { readOnly2: true }); }, td);
				}
				if (typeof verifyInfoWin === 'function') jes.button('校验信息', function () {
					verifyInfoWin('WANG_PRO_CAPITAL_RAISE', dataKey(row));
				}, td);
			});
			jes.el('th', null, '选择 / 操作', t.rows[0]);
			jes.pager(pager, (r && r.total) || 0, start, limit, function (s) { start = s; load(); });
		});
	}
	/* proCapitalRaiseSingleVerify saves the row as given and verifies it */
	var FIELDS = KEYS.concat(['NSGMONEY', 'NSGMONEYRMB', 'NSGQUO', 'NDHMONEY', 'NDHMONEYRMB', 'NDBQUO', 'NQMMONEY', 'NQMMONEYRMB', 'NQMQUO',
		'NNV', 'NNVRMB', 'NNVCOUNT', 'NNVRMBCOUNT', 'NYIELDMAX', 'NYIELDMIN']);
	function verify(row) {
		var p = {};
		for (var i = 0; i < FIELDS.length; i++) p[FIELDS[i]] = text(row[FIELDS[i]]);
		jes.post('proCapitalRaiseSingleVerify.ajax?f=WANG.0106', p, function (r, x) {
			msg.textContent = answer(r, x);
			load();
		});
	}
	window.proCapitalRaiseReload = load;

	if (!isAudit) jes.button('新增', function () { openUpdate(null, { PDATE: query.inputs['f.A.PDATE:eq'].value }); }, bar);
	jes.button('募集信息汇总', function () {
		var d = query.inputs['f.A.PDATE:eq'].value;
		jes.get('proCapitalRaiseStatisticsPage.do?f=WANG.0106', { 'f.A.PDATE:eq': d, dataDate: d }, function (s, x) {
			if (x.status === 200) window.eval(s);
			else msg.textContent = '打开失败：HTTP ' + x.status;
		});
	}, bar);
	var download = jes.el('a', null, '下载募集信息统计', bar);
	jes.el('span', null, ' ', bar);
	for (var f = 0; f < flows.length; f++) {
		(function (fl) {
			jes.button(fl.tooltip, function () {
				var kbs = [];
				for (var i = 0; i < rows.length; i++) if (rows[i].box.checked) kbs.push(keyOf(rows[i].row));
				if (!kbs.length) {
					msg.textContent = '请选择数据';
					return;
				}
				jes.postJson('flowSwitch.ajax?f=WANG.0101', { tableName: fl.tableName, flowStat: fl.flowStat, kbs: kbs }, function (r, x) {
					msg.textContent = answer(r, x);
					load();
				});
			}, bar);
		})(flows[f]);
	}

	if (!isAudit && templateId) {
		jes.importForm(app, ssId, templateId, dataDate, function (r, x) {
			if (x.status === 200 && r && String(r.success) === 'true') {
				msg.textContent = '导入已开始';
				if (typeof onlineLogWindow === 'function') onlineLogWindow(r.msg);
			} else {
				msg.textContent = answer(r, x);
			}
		});
	}
	load();
})();
