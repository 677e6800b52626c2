$!fillMemoWin
$!dataFillSm
/* 产品资金募集信息 form (new or existing row), saved and verified through proCapitalRaiseSingleVerify. */
(function () {
	var title = #wangJs($title);
	var pcoutCode = #wangList($pcoutCode);
	var areaInsts = #wangList($areaInsts);
	var custTypes = #wangList($WANG_CUSTTYPE);
	var PDATE = #wangJs($PDATE);
	var dataKey = #wangJs($dataKey);
	var capitalRaise = #wangObj($capitalRaise);
	var readOnly = '$!readOnly' === 'true';
	var readOnly2 = '$!readOnly2' === 'true';
	var hidden = '$!hidden' === 'true';
	var KEYS = ['PDATE', 'PCODE', 'PINSTCODE', 'NCUSTYPE', 'PCURCODE'];
	var VALUES = ['NSGMONEY', 'NSGMONEYRMB', 'NSGQUO', 'NDHMONEY', 'NDHMONEYRMB', 'NDBQUO', 'NQMMONEY', 'NQMMONEYRMB', 'NQMQUO',
		'NNV', 'NNVRMB', 'NNVCOUNT', 'NNVRMBCOUNT', 'NYIELDMAX', 'NYIELDMIN'];
	var LABELS = {
		PDATE: '数据日期', PCODE: '产品代码', PINSTCODE: '机构', NCUSTYPE: '单位/个人', PCURCODE: '币种',
		NSGMONEY: '申购金额', NSGMONEYRMB: '申购金额折人民币', NSGQUO: '申购份额',
		NDHMONEY: '兑付/赎回金额', NDHMONEYRMB: '兑付/赎回金额折人民币', NDBQUO: '兑付/赎回份额',
		NQMMONEY: '期末产品金额', NQMMONEYRMB: '期末产品金额折人民币', NQMQUO: '期末产品份额',
		NNV: '开放式净值型产品期末净值', NNVRMB: '开放式净值型产品期末净值折人民币',
		NNVCOUNT: '开放式净值型产品期末累计净值', NNVRMBCOUNT: '开放式净值型产品期末累计净值折人民币',
		NYIELDMAX: '开放式非净值型产品预期最高收益率', NYIELDMIN: '开放式非净值型产品预期最低收益率'
	};
	var initial = {};
	for (var k in capitalRaise) initial[k] = capitalRaise[k];
	if (!initial.PDATE) initial.PDATE = PDATE;

	/* a stored value that the option list lacks is kept as an option of its own */
	function options(list, keyCol, nameCol, value) {
		var o = [], found = false;
		for (var i = 0; i < list.length; i++) {
			if (!list[i]) continue;
			var key = list[i][keyCol];
			o.push({ key: key, value: key + ' ' + (list[i][nameCol] || '') });
			if (key === value) found = true;
		}
		if (value && !found) o.push({ key: value, value: value });
		return o;
	}
	var fields = [
		{ name: 'PDATE', label: LABELS.PDATE, readOnly: true },
		{ name: 'PCODE', label: LABELS.PCODE, options: options(pcoutCode, 'PCODE', 'POUTCODE', initial.PCODE), readOnly: readOnly || readOnly2 },
		{ name: 'PINSTCODE', label: LABELS.PINSTCODE, options: options(areaInsts, 'INST_ID', 'INST_NAME', initial.PINSTCODE), readOnly: readOnly || readOnly2 },
		{ name: 'NCUSTYPE', label: LABELS.NCUSTYPE, options: options(custTypes, 'key', 'value', initial.NCUSTYPE), readOnly: readOnly || readOnly2 },
		{ name: 'PCURCODE', label: LABELS.PCURCODE, options: options([], 'key', 'value', initial.PCURCODE), readOnly: readOnly || readOnly2 }
	];
	for (var v = 0; v < VALUES.length; v++) fields.push({ name: VALUES[v], label: LABELS[VALUES[v]], readOnly: readOnly2 });

	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, title + (dataKey ? '：' + dataKey : ''), box);
	var form = jes.form(box, fields);
	var msg = jes.el('p', null, '', box);
	var bar = jes.el('p', null, null, box);

	if (typeof dataFillSm === 'function') {
		for (var f = 0; f < fields.length; f++) {
			(function (name) {
				jes.button('?', function () { dataFillSm('WANG_PRO_CAPITAL_RAISE', name); }, form.inputs[name].parentNode);
			})(fields[f].name);
		}
	}
	/* the currencies of the chosen product */
	function loadCurr(pcode, value) {
		var sel = form.inputs.PCURCODE;
		sel.innerHTML = '';
		jes.el('option', { value: '' }, '', sel);
		if (!pcode) return;
		jes.get('getCurrByPcode.ajax?f=WANG.0106', { pcode: pcode }, function (list) {
			var o = options(list && list.length !== undefined ? list : [], 'key', 'value', value);
			for (var i = 0; i < o.length; i++) jes.el('option', { value: o[i].key }, o[i].value, sel);
			sel.value = value || '';
		});
	}
	function fill() {
		for (var n in form.inputs) form.inputs[n].value = initial[n] === undefined || initial[n] === null ? '' : initial[n];
		loadCurr(initial.PCODE, initial.PCURCODE);
	}
	form.inputs.PCODE.onchange = function () { loadCurr(form.inputs.PCODE.value, ''); };

	if (!hidden && !readOnly2) {
		jes.button('保存', function () {
			jes.post('proCapitalRaiseSingleVerify.ajax?f=WANG.0106', form.values(), function (r, x) {
				if (x.status !== 200) msg.textContent = '保存失败：HTTP ' + x.status;
				else if (r && typeof r === 'object') msg.textContent = (String(r.success) === 'true' ? '保存成功' : '保存失败') + (r.msg ? '：' + r.msg : '');
				else msg.textContent = String(r);
				if (typeof window.proCapitalRaiseReload === 'function') window.proCapitalRaiseReload();
			});
		}, bar);
		jes.button('重置', fill, bar);
	}
	if (!hidden) jes.button('关闭', function () { box.parentNode.removeChild(box); }, bar);
	fill();
})();
