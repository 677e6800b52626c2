/* The start-raise sums of one product per area and nationwide, for one customer type. */
(function () {
	var pcode = "#jesq($pcode)";
	var viewFields = [#foreach($f in $viewFields)"#jesq($f)"#if($foreach.hasNext),#end#end];
	var labels = #jesMap($fieldsMap);
	labels.AREAID = labels.AREAID || '地区';
	labels.STATISTICS = labels.STATISTICS || '合计（折人民币）';
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, '起始募集统计：' + pcode, box);
	/* customer type codes of wang_productcusttype: 1 单位, 2 个人 */
	var form = jes.form(box, [{ name: 'cusType', label: '客户类型', options: [{ key: '1', value: '单位' }, { key: '2', value: '个人' }], value: '1' }]);
	form.onsubmit = function () { return false; };
	var list = jes.el('div', null, null, box);
	function load() {
		jes.get('getRaiseStatistics.ajax?f=WANG.0103', { pcode: pcode, cusType: form.values().cusType }, function (rows) {
			list.innerHTML = '';
			jes.grid(list, viewFields, labels, rows instanceof Array ? rows : []);
		});
	}
	form.inputs.cusType.onchange = load;
	load();
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
})();
